/*
 * Holds a total and a used GPU count, plus a per-type breakdown of the same two counts.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@ApiModel(value = "GpuStatisticsVO", description = "GPU用量统计")
@Data
public class GpuStatisticsVO {
    @ApiModelProperty("GPU总数")
    private Integer gpuTotal;

    @ApiModelProperty("GPU已用数")
    private Integer gpuUsed;

    /**
     * Starts as an empty list, so per-type entries can be added without a null check. A setter can
     * still replace it with null.
     */
    @ApiModelProperty("按GPU类型统计")
    private List<GpuTypeStatisticsVO> gpuTypeStatisticses = new ArrayList<>();
}
