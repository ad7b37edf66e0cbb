/*
 * Holds one department's usage-time limits in one region for four kinds of workload: training
 * environments, training jobs, model services and hyperparameter tuning. Each limit is a Double,
 * so fractional durations can be sent.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("部门更新环境使用时长配置请求参数")
public class DepAllocationTimeRequest {
	@NotNull
	@ApiModelProperty("部门Id")
	private Long groupId;

	@ApiModelProperty("区域id")
	private Long domainId;

	/**
	 * A null here is a different state from -1. Null is left when the field is absent or sent as
	 * null, while -1 asks for an unlimited duration. This class fixes no unit for the value.
	 */
	@ApiModelProperty("训练环境使用时长，-1不限时长")
	private Double resourceTime;

	@ApiModelProperty("训练任务使用时长，-1不限时长")
	private Double jobTime;

	@ApiModelProperty("模型服务使用时长，-1不限时长")
	private Double modelTime;

	@ApiModelProperty("超参调优使用时长，-1不限时长")
	private Double automlTime;

	public Long getGroupId() {
		return groupId;
	}

	public Long getDomainId() {
		return domainId;
	}

	public Double getResourceTime() {
		return resourceTime;
	}

	public Double getJobTime() {
		return jobTime;
	}

	public Double getModelTime() {
		return modelTime;
	}

	public Double getAutomlTime() {
		return automlTime;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	public void setResourceTime(Double resourceTime) {
		this.resourceTime = resourceTime;
	}

	public void setJobTime(Double jobTime) {
		this.jobTime = jobTime;
	}

	public void setModelTime(Double modelTime) {
		this.modelTime = modelTime;
	}

	public void setAutomlTime(Double automlTime) {
		this.automlTime = automlTime;
	}
}
