/*
 * Response model for a model service deployment package, carrying its id and guid, name, GPU type
 * and count, CPU count, memory, price and slice count. Lombok @Data generates accessors, equals,
 * hashCode and toString, and the Swagger annotations label each field.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "ServiceDeployRecordPackResponse", description = "模型服务部署套餐")
@Data
public class ServiceDeployRecordPackResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("编号")
    private String guid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("GPU类型")
    private String gpuType;

    @ApiModelProperty("GPU数")
    private Integer gpuNum;

    @ApiModelProperty("CPU数")
    private Integer cpuNum;

    @ApiModelProperty("内存")
    private Integer memoryNum;

    @ApiModelProperty("价格")
    private Double cost;

    @ApiModelProperty("切分数")
    private Integer slice;
}
