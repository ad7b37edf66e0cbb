/*
 * Carries a department's resource quota for one region: disk storage, CPU, memory, GPU counts by
 * name, image registry capacity and a shrink flag. Only groupId is marked @NotNull, so every other
 * field may arrive null and the handler has to decide what a missing value means.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.validation.constraints.NotNull;

@ApiModel("部门更新资源配额设置请求参数")
public class DepAllocationQuotaRequest {
	@NotNull
	@ApiModelProperty("部门Id")
	private Long groupId;

	@ApiModelProperty("存储")
	private Integer storage;

	@ApiModelProperty("区域id")
	private Long domainId;
	
	@ApiModelProperty("cpu, -1不限制")
	private Integer cpu;
	
	@ApiModelProperty("memory, -1不限制")
	private Integer memory;
	
	/**
	 * Keys are GPU names and values are counts, so {"X": 2} asks for two GPUs named X. getGpu
	 * returns this same map, so changes a caller makes to it show up here.
	 */
	@ApiModelProperty("gpu(示例{\"名称\":\"个数\"}), -1不限制")
	private Map<String, Integer> gpu;
	
	/**
	 * Integer rather than boolean, so null, 1 and any other integer are separate states for the
	 * handler to tell apart.
	 */
	@ApiModelProperty("1缩减配额")
	private Integer shrink;

	@ApiModelProperty("镜像仓库容量, -1不限制")
	private Integer harborStorage;

	public Long getGroupId() {
		return groupId;
	}

	public Integer getStorage() {
		return storage;
	}

	public Long getDomainId() {
		return domainId;
	}

	public Integer getCpu() {
		return cpu;
	}

	public Integer getMemory() {
		return memory;
	}

	public Map<String, Integer> getGpu() {
		return gpu;
	}

	public Integer getShrink() {
		return shrink;
	}

	public Integer getHarborStorage() {
		return harborStorage;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public void setStorage(Integer storage) {
		this.storage = storage;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	public void setCpu(Integer cpu) {
		this.cpu = cpu;
	}

	public void setMemory(Integer memory) {
		this.memory = memory;
	}

	public void setGpu(Map<String, Integer> gpu) {
		this.gpu = gpu;
	}

	public void setShrink(Integer shrink) {
		this.shrink = shrink;
	}

	public void setHarborStorage(Integer harborStorage) {
		this.harborStorage = harborStorage;
	}
}
