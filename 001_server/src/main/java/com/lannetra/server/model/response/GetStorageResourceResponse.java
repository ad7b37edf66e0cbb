/*
 * One resource that a storage volume is mounted into, with its type, status and image, plus the
 * storage's own id, name and packages.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "GetStorageResourceResponse", description = "存储挂载的资源")
@Data
public class GetStorageResourceResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("编号")
    private String guid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("创建人")
    private String creator;

    @ApiModelProperty("套餐")
    private String pricepackage;

    @ApiModelProperty("共享套餐")
    private String sharePackage;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("资源id")
    private Long resourceId;

    @ApiModelProperty("资源编号")
    private String resourceGuid;

    @ApiModelProperty("资源名称")
    private String resourceName;

    /**
     * The codes run 1 to 4 as listed; resourceTypeValue holds the matching text.
     */
    @ApiModelProperty("资源类型 1开发环境 2模型训练 3模型服务 4项目/标注")
    private Integer resourceType;

    @ApiModelProperty("资源类型")
    private String resourceTypeValue;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("状态")
    private String statusValue;

    @ApiModelProperty("镜像")
    private String image;

    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("类型")
    private String typeValue;
}
