/*
 * Carries a department's id, name and description for its basic settings. It extends
 * ResultResponse, so any fields and accessors that class defines also become part of this request
 * when it is bound or documented.
 */
package com.lannetra.server.model.request;

import com.lannetra.server.model.response.ResultResponse;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("部门基础设置请求参数")
public class DepBaseRequest extends ResultResponse {
	/**
	 * No validation annotations are present, so depId, depName and description can all be null.
	 */
	@ApiModelProperty("部门id")
	private Long depId;

	@ApiModelProperty("部门名称")
	private String depName;

	@ApiModelProperty("简介")
	private String description;

	public Long getDepId() {
		return depId;
	}

	public String getDepName() {
		return depName;
	}

	public String getDescription() {
		return description;
	}

	public void setDepId(Long depId) {
		this.depId = depId;
	}

	public void setDepName(String depName) {
		this.depName = depName;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
