/*
 * Defines a new price package: the kind of workload it applies to, its CPU, GPU and memory sizes,
 * list, monthly and yearly prices with their discounts, per-unit costs, ordering and review mode.
 * It also carries options for syncing the package to organisations. The class only stores values.
 * None of the pricing fields are derived from one another here, so the monthly and yearly prices
 * arrive exactly as sent rather than being computed from price and the discounts.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "CreatePricePackageRequest", description = "套餐创建请求列表对象")
public class CreatePricePackageRequest {
	@ApiModelProperty(value = "1表示开发环境，２表示模型训练，３表示训练模型，4表示数据标注", required = true)
	private Integer type;
	@ApiModelProperty(value = "套餐名称", required = true)
	private String name;
	@ApiModelProperty(value = "Gpu块数")
	private Double gpuNum;
	@ApiModelProperty(value = "cpu核数", required = true)
	private Double cpu;
	@ApiModelProperty(value = "内存大小(单位G)", required = true)
	private Double memory;
	@ApiModelProperty(value = "套餐价格", required = true)
	private Double price;
	@ApiModelProperty(value = "包月折扣价格", required = true)
	private Double monthPrice;
	@ApiModelProperty(value = "包年折扣价格", required = true)
	private Double yearPrice;
	@ApiModelProperty(value = "包年折扣", required = true)
	private Integer yearDiscount;
	@ApiModelProperty(value = "包月折扣", required = true)
	private Integer monthDiscount;
	@ApiModelProperty(value = "是否自动审核 0手动,1自动", required = true)
	private Integer autoCheck;
	@ApiModelProperty(value = "排序")
	private Integer orders;
	@ApiModelProperty(value = "gpu型号")
	private Long gpuId;
	@ApiModelProperty(value = "共享数")
	private Integer slice = 1;

	@ApiModelProperty(value = "cpu单价", required = true)
	private Double cpuCost;
	@ApiModelProperty(value = "gpu单价", required = true)
	private Double gpuCost;
	@ApiModelProperty(value = "内存单价", required = true)
	private Double memCost;

	@ApiModelProperty(value = "开发环境套餐同步(1表示同步)",required=false)
	private Integer sync_resource;
	@ApiModelProperty(value ="开启套餐同步，不传表示同步所有组织，传了表示同步当前list中的组织",required=false)
	private List<Long> orgIds;
	@ApiModelProperty("套餐是否为全部组织")
	private Boolean isAllOrg;
	
	public Integer getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Double getGpuNum() {
		return gpuNum;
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

	public Integer getYearDiscount() {
		return yearDiscount;
	}

	public Integer getMonthDiscount() {
		return monthDiscount;
	}

	public Integer getAutoCheck() {
		return autoCheck;
	}

	public Integer getOrders() {
		return orders;
	}

	public Long getGpuId() {
		return gpuId;
	}

	public Integer getSlice() {
		return slice;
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

	public Integer getSync_resource() {
		return sync_resource;
	}

	public List<Long> getOrgIds() {
		return orgIds;
	}

	public Boolean getIsAllOrg() {
		return isAllOrg;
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

	public void setYearDiscount(Integer yearDiscount) {
		this.yearDiscount = yearDiscount;
	}

	public void setMonthDiscount(Integer monthDiscount) {
		this.monthDiscount = monthDiscount;
	}

	public void setAutoCheck(Integer autoCheck) {
		this.autoCheck = autoCheck;
	}

	public void setOrders(Integer orders) {
		this.orders = orders;
	}

	public void setGpuId(Long gpuId) {
		this.gpuId = gpuId;
	}

	public void setSlice(Integer slice) {
		this.slice = slice;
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

	public void setSync_resource(Integer sync_resource) {
		this.sync_resource = sync_resource;
	}

	public void setOrgIds(List<Long> orgIds) {
		this.orgIds = orgIds;
	}

	public void setIsAllOrg(Boolean isAllOrg) {
		this.isAllOrg = isAllOrg;
	}

   

}
