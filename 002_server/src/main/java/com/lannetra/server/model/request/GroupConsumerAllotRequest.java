/*
 * Assigns several users at once to the same set of groups.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

@ApiModel("部门成员分配部门请求参数")
public class GroupConsumerAllotRequest {
	@NotNull
	@ApiModelProperty("用户userId")
	private List<Long> userIds;

	/**
	 * One list of group ids is shared by all the listed users, unlike the single-user request,
	 * which carries one userId.
	 */
	@ApiModelProperty("选择班级id")
	private List<Long> groupSelects;

	public List<Long> getUserIds() {
		return userIds;
	}

	public List<Long> getGroupSelects() {
		return groupSelects;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	public void setGroupSelects(List<Long> groupSelects) {
		this.groupSelects = groupSelects;
	}
}
