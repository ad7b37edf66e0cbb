/*
 * Holds monitoring series for a development environment as fastjson arrays: one array each for CPU
 * and memory usage.
 */
package com.lannetra.server.model.response;

import com.alibaba.fastjson.JSONArray;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "开发环境监控")
public class RangeMetricModel {
    @ApiModelProperty(value = "CPU使用率")
    @Getter
    @Setter
    private JSONArray cpuUsage;
    @ApiModelProperty(value = "内存使用率")
    @Getter
    @Setter
    private JSONArray memUsage;
    /**
     * Unlike CPU and memory, this is a list of arrays, so several GPU series can be returned
     * together.
     */
    @ApiModelProperty(value = "GPU使用率")
    @Getter
    @Setter
    private List<JSONArray> gpuUsage;
}
