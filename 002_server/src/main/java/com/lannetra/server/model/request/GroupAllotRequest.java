/*
 * Assigns one user to a set of groups, given by their ids.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

@ApiModel("部门管理请求参数")
public class GroupAllotRequest {
	@NotNull
	@ApiModelProperty("用户userId")
	private Long userId;

	@ApiModelProperty("选择班级id")
	private List<Long> groupSelects;

	public Long getUserId() {
		return userId;
	}

	public List<Long> getGroupSelects() {
		return groupSelects;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public void setGroupSelects(List<Long> groupSelects) {
		this.groupSelects = groupSelects;
	}
}
