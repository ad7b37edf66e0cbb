/*
 * Describes one platform image: an Integer id, name, tag count, and created and updated times kept
 * as strings. It also holds the image, a logo, and a Boolean enabled flag that is null until set.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "ListPlatformImageResponse", description = "平台镜像列表")
@Data
public class ListPlatformImageResponse {
    @ApiModelProperty("编号")
    private Integer id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("版本数")
    private Integer tags;

    @ApiModelProperty("创建时间")
    private String created;

    @ApiModelProperty("更新时间")
    private String updated;

    @ApiModelProperty("镜像")
    private String image;

    @ApiModelProperty("镜像logo")
    private String logo;

    @ApiModelProperty("是否启用")
    private Boolean status;
}
