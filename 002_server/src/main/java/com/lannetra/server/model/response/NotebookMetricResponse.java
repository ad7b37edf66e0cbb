/*
 * Returns live usage figures for a development environment alongside whatever ResultResponse
 * holds. It carries elapsed and remaining time, CPU, memory, disk and system-disk usage, and GPU
 * metrics keyed by string. Each is a plain field behind a get/set pair with swagger labels.
 */
package com.lannetra.server.model.response;

import com.lannetra.server.model.GPUMetricModel;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel("开发环境实时监控")
public class NotebookMetricResponse extends ResultResponse {
    /**
     * Both times are in seconds per their labels. A timeRemain of -1 means no limit, so a reader
     * must test for -1 before treating the value as a countdown.
     */
    @ApiModelProperty("已运行时长(秒)")
    private Long duration;

    @ApiModelProperty("剩余时长(秒),-1不限")
    private Long timeRemain;

    /**
     * The usage values are strings, so they arrive already formatted and are not parsed or
     * range-checked here.
     */
    @ApiModelProperty("CPU使用率")
    private String cpuUsage;

    @ApiModelProperty("内存使用率")
    private String memUsage;

    @ApiModelProperty("磁盘使用")
    private String diskUsage;

    @ApiModelProperty("系统盘使用")
    private String pvcUsage;

    /**
     * The gpuUsage map pairs each string key with one GPUMetricModel. The getter returns this map
     * reference itself, so changes a caller makes to it show up in this object.
     */
    @ApiModelProperty("GPU使用")
    private Map<String,GPUMetricModel> gpuUsage;

    public Long getDuration() {
        return duration;
    }

    public Long getTimeRemain() {
        return timeRemain;
    }

    public String getCpuUsage() {
        return cpuUsage;
    }

    public String getMemUsage() {
        return memUsage;
    }

    public String getDiskUsage() {
        return diskUsage;
    }

    public String getPvcUsage() {
        return pvcUsage;
    }

    public Map<String,GPUMetricModel> getGpuUsage() {
        return gpuUsage;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setTimeRemain(Long timeRemain) {
        this.timeRemain = timeRemain;
    }

    public void setCpuUsage(String cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public void setMemUsage(String memUsage) {
        this.memUsage = memUsage;
    }

    public void setDiskUsage(String diskUsage) {
        this.diskUsage = diskUsage;
    }

    public void setPvcUsage(String pvcUsage) {
        this.pvcUsage = pvcUsage;
    }

    public void setGpuUsage(Map<String,GPUMetricModel> gpuUsage) {
        this.gpuUsage = gpuUsage;
    }
}
