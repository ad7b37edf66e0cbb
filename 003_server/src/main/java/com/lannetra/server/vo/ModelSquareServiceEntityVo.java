/*
 * Listing entry for a model service in the model square. It has status codes 0 enabled, 1 disabled
 * and 2 faulty, parameter size in billions, context length as text, a free token allowance, the
 * linked model-library project id, release time and download count.
 */
package com.lannetra.server.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@ApiModel(value = "ModelSquareServiceEntityVo对象", description = "模型广场服务返回对象")
@Data
public class ModelSquareServiceEntityVo {

    @ApiModelProperty("服务id")
    private String id;

    @ApiModelProperty("服务名称")
    private String name;

    @ApiModelProperty("模型名称")
    private String modelName;

    @ApiModelProperty("模型参数大小(B)")
    private Long modelParamSize;

    @ApiModelProperty("模型上下文长度")
    private String modelContext;

    @ApiModelProperty("token 免费额度")
    private Long tokens;

    @ApiModelProperty("状态 0:启用 1:禁用 2:异常")
    private Integer status;

    @ApiModelProperty("服务提供方")
    private String provider;

    @ApiModelProperty("模型库项目id")
    private String gitlabProjectId;

    @ApiModelProperty("服务描述")
    private String comment;

    @ApiModelProperty("模型类型(三级标签名称)")
    private String modelType;

    @ApiModelProperty("发布时间")
    private Date releaseTime;

    @ApiModelProperty("下载次数")
    private Integer downloadCount;
}
