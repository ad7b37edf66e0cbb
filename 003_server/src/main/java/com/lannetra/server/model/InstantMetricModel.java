/*
 * Holds one snapshot of host usage for the API: CPU and memory usage as preformatted strings, and
 * per-GPU data keyed by GPU number. It has only plain getters and setters, so nothing is computed,
 * checked or copied here, and any formatting is up to whoever fills the object.
 */
package com.lannetra.server.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

/**
 * Usage values are formatted strings as produced by the caller (e.g. "12.34" percent).
 */
@ApiModel("实时监控数据")
public class InstantMetricModel {

    @ApiModelProperty("cpu使用率")
    private String cpuUsage;

    @ApiModelProperty("内存使用率")
    private String memUsage;

    @ApiModelProperty("gpu监控数据,key为gpu编号")
    private Map<String, GPUMetricModel> gpuUsage;

    public String getCpuUsage() {
        return cpuUsage;
    }

    public String getMemUsage() {
        return memUsage;
    }

    public Map<String, GPUMetricModel> getGpuUsage() {
        return gpuUsage;
    }

    public void setCpuUsage(String cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public void setMemUsage(String memUsage) {
        this.memUsage = memUsage;
    }

    public void setGpuUsage(Map<String, GPUMetricModel> gpuUsage) {
        this.gpuUsage = gpuUsage;
    }
}
