/*
 * Reports a model service's deployment history: the model and version deployed, instance count,
 * status, the resource package, and a list of past deployment records.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "ServiceDeployRecordHistoryResponse", description = "模型服务部署历史")
@Getter
@Setter
public class ServiceDeployRecordHistoryResponse extends ResultResponse {
    @ApiModelProperty("模型编号")
    private Long modelId;

    @ApiModelProperty("模型名称")
    private String modelName;

    @ApiModelProperty("模型版本编号")
    private Long modelVersionId;

    @ApiModelProperty("模型版本")
    private String modelVersion;

    @ApiModelProperty("实例数")
    private Integer instance;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("套餐")
    private ServiceDeployRecordPackResponse pack;

    /**
     * history has no initializer, so it is null rather than empty until a list is set.
     */
    @ApiModelProperty("部署历史")
    private List<ServiceDeployRecordResponse> history;
}
