/*
 * A platform image tag label. Unlike most ids in these models, its id is an Integer, not a Long.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "GetPlatformImageTagsLabelResponse", description = "平台镜像标签")
@Data
public class GetPlatformImageTagsLabelResponse {
    @ApiModelProperty("编号")
    private Integer id;

    @ApiModelProperty("名称")
    private String name;
}
