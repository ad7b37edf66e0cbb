/*
 * Describes one node for a resource view: its index and name, CPU and memory usage as strings, its
 * GPUs as a nested GpuInfoResponse list, and a numeric status with a display text.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述 CPU信息返回对象
 */
@ApiModel(value = "CpuInfoResponse", description = "CPU信息返回对象")
public class CpuInfoResponse {
    /**
     * A primitive int, so an unset index serializes as 0, unlike the nullable Integer status.
     */
    @ApiModelProperty("节点编号")
    private int index;
    @ApiModelProperty("节点名")
    private String name;
    @ApiModelProperty("CPU 使用率")
    private String cpu_used;
    @ApiModelProperty("内存使用率")
    private String memory_used;
    /**
     * Starts as an empty list so a node with no GPUs reports an empty array instead of null,
     * unless setGpus passes null.
     */
    @ApiModelProperty("GPU信息")
    private List<GpuInfoResponse> gpus = new ArrayList<GpuInfoResponse>();
    @ApiModelProperty("状态：-3 启动失败 -2 申请失败 -1 训练失败 0 等待训练 1 训练中 2 训练完成 3 停止")
    private Integer status;
    /**
     * This text is not derived from status in this class; whoever fills the response must set both
     * so they agree.
     */
    @ApiModelProperty("状态")
    private String statusZh_cn;

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getCpu_used() {
        return cpu_used;
    }

    public String getMemory_used() {
        return memory_used;
    }

    public List<GpuInfoResponse> getGpus() {
        return gpus;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusZh_cn() {
        return statusZh_cn;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCpu_used(String cpu_used) {
        this.cpu_used = cpu_used;
    }

    public void setMemory_used(String memory_used) {
        this.memory_used = memory_used;
    }

    public void setGpus(List<GpuInfoResponse> gpus) {
        this.gpus = gpus;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusZh_cn(String statusZh_cn) {
        this.statusZh_cn = statusZh_cn;
    }
}
