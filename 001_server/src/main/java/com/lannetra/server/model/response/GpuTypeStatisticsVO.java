/*
 * One row of the per-type breakdown held by GpuStatisticsVO: a GPU type name with its total and
 * used counts, both boxed and null until set.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "GpuTypeStatisticsVO", description = "GPU类型用量统计")
@Data
public class GpuTypeStatisticsVO {
    @ApiModelProperty("GPU类型")
    private String name;

    @ApiModelProperty("GPU总数")
    private Integer gpuTotal;

    @ApiModelProperty("GPU已用数")
    private Integer gpuUsed;
}
