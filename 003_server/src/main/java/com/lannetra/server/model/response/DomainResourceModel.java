/*
 * Carries one node's remaining resources in a region: GPU count, model and sharing mode, CPU
 * count, memory in gigabytes and machine architecture. It is a plain bean filled through setters
 * and read through getters, and its Swagger annotations describe each field in the API docs.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "区域资源剩余")
public class DomainResourceModel {
    
    @ApiModelProperty(value = "节点名称")
    private String nodeName;

    @ApiModelProperty(value = "GPU数量")
    private Integer gpuNum;
    @ApiModelProperty(value = "GPU型号")
    private String gpuType;
    /**
     * Kept as a String rather than a Boolean because the sharing mode has three values: "false"
     * for exclusive, "true" for shared, and "vgpu".
     */
    @ApiModelProperty(value = "GPU共享(false：独享；true共享；vgpu：vgpu)")
    private String gpuShare;

    @ApiModelProperty(value = "CPU数量")
    private Integer cpuNum;

    /**
     * Counted in whole gigabytes, so fractional memory cannot be represented, and the field stays
     * null until it is set.
     */
    @ApiModelProperty(value = "内存数量G")
    private Integer memoryNum;

    @ApiModelProperty(value = "x86")
    private String machine;

    public String getNodeName() {
        return nodeName;
    }

    public Integer getGpuNum() {
        return gpuNum;
    }

    public String getGpuType() {
        return gpuType;
    }

    public String getGpuShare() {
        return gpuShare;
    }

    public Integer getCpuNum() {
        return cpuNum;
    }

    public Integer getMemoryNum() {
        return memoryNum;
    }

    public String getMachine() {
        return machine;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setGpuNum(Integer gpuNum) {
        this.gpuNum = gpuNum;
    }

    public void setGpuType(String gpuType) {
        this.gpuType = gpuType;
    }

    public void setGpuShare(String gpuShare) {
        this.gpuShare = gpuShare;
    }

    public void setCpuNum(Integer cpuNum) {
        this.cpuNum = cpuNum;
    }

    public void setMemoryNum(Integer memoryNum) {
        this.memoryNum = memoryNum;
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }
}
