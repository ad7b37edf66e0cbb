/*
 * Identifies one tag of a repository within a project and the status to give that tag, passed
 * through plain accessors without logic.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "HarborRepoTagStatusRequest", description = "修改harbor-tag状态")
public class HarborRepoTagStatusRequest {

	@ApiModelProperty(value = "分组id", required = true)
	private Long projectId;

	@ApiModelProperty(value = "分组id", required = true)
	private Long repoId;

	/**
	 * Holds a single tag per request, unlike HarborRepoDeleteRequest, which takes a list of tags.
	 */
	@ApiModelProperty(value = "分组tag", required = true)
	private String repoTag;

	/**
	 * Documented as true to enable and false to disable; as a Boolean it may also be null.
	 */
	@ApiModelProperty(value = "false禁用,true启用", required = true)
	private Boolean status;

	public Long getProjectId() {
		return projectId;
	}

	public Long getRepoId() {
		return repoId;
	}

	public String getRepoTag() {
		return repoTag;
	}

	public Boolean getStatus() {
		return status;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public void setRepoId(Long repoId) {
		this.repoId = repoId;
	}

	public void setRepoTag(String repoTag) {
		this.repoTag = repoTag;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

}
