/*
 * Describes one resource configuration: CPU count, memory in GB, GPU count, type and slicing,
 * price, and two 0/1 flags for automatic review and current availability. ResourceModel and
 * ResourceResponse both embed this type as their configuration field.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("配置")
public class PackageInfoModel {
    @ApiModelProperty("套餐id")
    private Long id;

    @ApiModelProperty("套餐名称")
    private String name;

    @ApiModelProperty("CPU数")
    private Integer cpuNum;

    @ApiModelProperty("内存(GB)")
    private Integer memoryNum;

    @ApiModelProperty("GPU数")
    private Integer gpuNum;

    @ApiModelProperty("GPU类型")
    private String gpuType;

    /**
     * slice is a plain Integer. How a GPU is divided by it is decided by the code that reads it,
     * not here.
     */
    @ApiModelProperty("GPU切分")
    private Integer slice;

    @ApiModelProperty("价格")
    private Double cost;

    /**
     * autoCheck and available use 1 for yes and 0 for no. As Integer fields they may also be null,
     * which matches neither value, so compare with Integer.valueOf(1).equals(x) rather than
     * unboxing, which would throw on null.
     */
    @ApiModelProperty("是否自动审核:0否;1是")
    private Integer autoCheck;

    @ApiModelProperty("是否有可用资源:0否;1是")
    private Integer available;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getCpuNum() {
        return cpuNum;
    }

    public Integer getMemoryNum() {
        return memoryNum;
    }

    public Integer getGpuNum() {
        return gpuNum;
    }

    public String getGpuType() {
        return gpuType;
    }

    public Integer getSlice() {
        return slice;
    }

    public Double getCost() {
        return cost;
    }

    public Integer getAutoCheck() {
        return autoCheck;
    }

    public Integer getAvailable() {
        return available;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCpuNum(Integer cpuNum) {
        this.cpuNum = cpuNum;
    }

    public void setMemoryNum(Integer memoryNum) {
        this.memoryNum = memoryNum;
    }

    public void setGpuNum(Integer gpuNum) {
        this.gpuNum = gpuNum;
    }

    public void setGpuType(String gpuType) {
        this.gpuType = gpuType;
    }

    public void setSlice(Integer slice) {
        this.slice = slice;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public void setAutoCheck(Integer autoCheck) {
        this.autoCheck = autoCheck;
    }

    public void setAvailable(Integer available) {
        this.available = available;
    }
}
