/*
 * Names a department, a region and the ids of the packages chosen for that department. Only
 * groupId is marked @NotNull.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

@ApiModel("部门更新套餐配置请求参数")
public class DepAllocationRequest {
	@NotNull
	@ApiModelProperty("部门Id")
	private Long groupId;

	/**
	 * getPackageSelects returns this list itself and not a copy, so a null, empty or repeating
	 * list reaches the handler exactly as it was sent.
	 */
	@ApiModelProperty("已选套餐id")
	private List<Long> packageSelects;

	@ApiModelProperty("区域id")
	private Long domainId;

	public Long getGroupId() {
		return groupId;
	}

	public List<Long> getPackageSelects() {
		return packageSelects;
	}

	public Long getDomainId() {
		return domainId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public void setPackageSelects(List<Long> packageSelects) {
		this.packageSelects = packageSelects;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}
}
