/*
 * Describes one package as listed to clients: id, name, type code, CPU count, memory in GB, GPU
 * count, price and creation time. Unlike PackageInfoModel, it has a type and a creation time but
 * no GPU type, slicing or flags for review and availability.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("套餐")
public class PackageModel {
    @ApiModelProperty("套餐id")
    private Long id;

    @ApiModelProperty("套餐名称")
    private String name;

    /**
     * Package type is an Integer code defined by the code that fills this model. A null value
     * means it was never set.
     */
    @ApiModelProperty("套餐类型")
    private Integer type;

    @ApiModelProperty("CPU数")
    private Integer cpuNum;

    @ApiModelProperty("内存(GB)")
    private Integer memoryNum;

    @ApiModelProperty("GPU数")
    private Integer gpuNum;

    @ApiModelProperty("价格")
    private Double cost;

    /**
     * createdAt is held by reference, so later changes to the Date that was passed in show through
     * getCreatedAt.
     */
    @ApiModelProperty("创建时间")
    private Date createdAt;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getType() {
        return type;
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

    public Double getCost() {
        return cost;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Integer type) {
        this.type = type;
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

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
