/*
 * Sets the per-member storage allowance for a department in one region. Only groupId carries
 * @NotNull, so domainId and userStorage may be null when the handler receives the request.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("部门更新成员存储配置请求参数")
public class DepAllocationUserStorageRequest {
	@NotNull
	@ApiModelProperty("部门Id")
	private Long groupId;

	@ApiModelProperty("区域id")
	private Long domainId;

	/**
	 * Integer, so a missing value stays null instead of defaulting to 0.
	 */
	@ApiModelProperty("成员存储")
	private Integer userStorage;

	public Long getGroupId() {
		return groupId;
	}

	public Long getDomainId() {
		return domainId;
	}

	public Integer getUserStorage() {
		return userStorage;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	public void setUserStorage(Integer userStorage) {
		this.userStorage = userStorage;
	}
}
