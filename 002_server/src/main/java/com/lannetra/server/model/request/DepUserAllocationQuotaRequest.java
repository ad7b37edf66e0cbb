/*
 * Sets one member's resource quota inside a team for a region: storage, CPU, memory and GPU counts
 * by name. Both groupId and userId are @NotNull, so once validation runs a member-level quota
 * always names both the team and the member. It has no shrink flag and no image registry capacity,
 * unlike the department quota request.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.validation.constraints.NotNull;

@ApiModel("成员资源配额设置请求参数")
public class DepUserAllocationQuotaRequest {
    @NotNull
    @ApiModelProperty("团队Id")
    private Long groupId;

    @NotNull
    @ApiModelProperty("成员Id")
    private Long userId;

    @ApiModelProperty("存储")
    private Integer storage;

    @ApiModelProperty("区域id")
    private Long domainId;

    /**
     * cpu and memory use -1 for unlimited, so a null here means the value was not supplied, not
     * that it is unlimited.
     */
    @ApiModelProperty("cpu, -1不限制")
    private Integer cpu;

    @ApiModelProperty("memory, -1不限制")
    private Integer memory;

    /**
     * Maps a GPU name to a count, so {"X": 1} asks for one GPU named X. The getter returns this
     * map itself.
     */
    @ApiModelProperty("gpu(示例{\"名称\":\"个数\"}), -1不限制")
    private Map<String, Integer> gpu;

	public Long getGroupId() {
		return groupId;
	}

	public Long getUserId() {
		return userId;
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

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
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
}
