/*
 * Groups GPU usage counts into five GpuStatisticsVO buckets: one overall and one for each
 * allocation mode. These sit on top of whatever ResultResponse carries.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "GpuStatisticsResponse", description = "总览-GPU用量统计")
@Getter
@Setter
public class GpuStatisticsResponse extends ResultResponse {
    /**
     * Each bucket is null until a setter assigns it.
     */
    @ApiModelProperty("GPU总量统计")
    private GpuStatisticsVO gpuTotalStatistics;

    @ApiModelProperty("独占GPU统计")
    private GpuStatisticsVO exclusiveGpuStatistics;

    @ApiModelProperty("共享GPU统计")
    private GpuStatisticsVO shareGpuStatistics;

    @ApiModelProperty("vGPU统计")
    private GpuStatisticsVO vgpuStatistics;

    @ApiModelProperty("MIG GPU统计")
    private GpuStatisticsVO migGpuStatistics;
}
