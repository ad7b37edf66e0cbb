/*
 * A request bean for creating a resource package: its type, name, GPU, CPU and memory sizes, a
 * base price, monthly and yearly prices and discounts, an auto-approval flag, a sort order and
 * per-unit CPU, GPU and memory costs. It only stores values; none of the prices, discounts or
 * costs are computed from one another here, so keeping them consistent falls to the caller or to
 * whatever code saves the package. The "required" flags are documentation metadata only and are
 * not enforced by this class.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "RepoStatusPackageRequest",description = "套餐创建请求列表对象")
public class RepoStatusPackageRequest {

    /**
     * Type codes: 1 is dev environment, 2 is model training and 3 is trained model.
     */
    @ApiModelProperty(value = "1表示开发环境，２表示模型训练，３表示训练模型",required = true)
    private Integer type;

    @ApiModelProperty(value = "套餐名称",required = true)
    private String name;

    /**
     * Optional, so a CPU-only package can leave the GPU count and GPU memory null; a Double allows
     * fractional values.
     */
    @ApiModelProperty(value = "Gpu块数",required = false)
    private Double gpuNum;

    @ApiModelProperty(value = "gpu显存",required = false)
    private Double gpuMemory;

    @ApiModelProperty(value = "cpu核数",required = true)
    private Double cpu;

    /**
     * Memory is in gigabytes.
     */
    @ApiModelProperty(value = "内存大小(单位G)",required = true)
    private Double memory;

    @ApiModelProperty(value = "套餐价格",required = true)
    private Double price;

    /**
     * Monthly and yearly prices are sent alongside their discounts; the bean does not check that
     * they agree.
     */
    @ApiModelProperty(value = "包月折扣价格",required = true)
    private Double monthPrice;

    @ApiModelProperty(value = "包年折扣价格",required = true)
    private Double yearPrice;

    @ApiModelProperty(value = "包年折扣",required = true)
    private Double yearDiscount;

    @ApiModelProperty(value = "包月折扣",required = true)
    private Double monthDiscount;

    /**
     * 0 means manual review and 1 means automatic approval; a boxed Integer, so null when omitted.
     */
    @ApiModelProperty(value = "是否自动审核 0手动,1自动",required = true)
    private Integer autoCheck;

    /**
     * Optional display order; null means the client gave none.
     */
    @ApiModelProperty(value = "排序",required = false)
    private Integer orders;

    /**
     * Per-unit costs are separate from the package price fields and are required for the docs even
     * on packages with no GPU.
     */
    @ApiModelProperty(value = "cpu单价",required = true)
    private Double cpuCost;

    @ApiModelProperty(value = "gpu单价",required = true)
    private Double gpuCost;

    @ApiModelProperty(value = "内存单价",required = true)
    private Double memCost;

    public Integer getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Double getGpuNum() {
        return gpuNum;
    }

    public Double getGpuMemory() {
        return gpuMemory;
    }

    public Double getCpu() {
        return cpu;
    }

    public Double getMemory() {
        return memory;
    }

    public Double getPrice() {
        return price;
    }

    public Double getMonthPrice() {
        return monthPrice;
    }

    public Double getYearPrice() {
        return yearPrice;
    }

    public Double getYearDiscount() {
        return yearDiscount;
    }

    public Double getMonthDiscount() {
        return monthDiscount;
    }

    public Integer getAutoCheck() {
        return autoCheck;
    }

    public Integer getOrders() {
        return orders;
    }

    public Double getCpuCost() {
        return cpuCost;
    }

    public Double getGpuCost() {
        return gpuCost;
    }

    public Double getMemCost() {
        return memCost;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGpuNum(Double gpuNum) {
        this.gpuNum = gpuNum;
    }

    public void setGpuMemory(Double gpuMemory) {
        this.gpuMemory = gpuMemory;
    }

    public void setCpu(Double cpu) {
        this.cpu = cpu;
    }

    public void setMemory(Double memory) {
        this.memory = memory;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setMonthPrice(Double monthPrice) {
        this.monthPrice = monthPrice;
    }

    public void setYearPrice(Double yearPrice) {
        this.yearPrice = yearPrice;
    }

    public void setYearDiscount(Double yearDiscount) {
        this.yearDiscount = yearDiscount;
    }

    public void setMonthDiscount(Double monthDiscount) {
        this.monthDiscount = monthDiscount;
    }

    public void setAutoCheck(Integer autoCheck) {
        this.autoCheck = autoCheck;
    }

    public void setOrders(Integer orders) {
        this.orders = orders;
    }

    public void setCpuCost(Double cpuCost) {
        this.cpuCost = cpuCost;
    }

    public void setGpuCost(Double gpuCost) {
        this.gpuCost = gpuCost;
    }

    public void setMemCost(Double memCost) {
        this.memCost = memCost;
    }
}
