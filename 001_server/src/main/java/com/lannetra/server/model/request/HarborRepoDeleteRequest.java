/*
 * Names one repository within a project and the list of tags to delete from it; values pass
 * through plain accessors unchecked.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "HarborRepoDeleteRequest", description = "删除镜像版本")
public class HarborRepoDeleteRequest {

	@ApiModelProperty(value = "分组id", required = true)
	private Long projectId;

	@ApiModelProperty(value = "分组id", required = true)
	private Long repoId;

	/**
	 * The list is kept as the same reference it was set with, so later changes to the caller's
	 * list show here too.
	 */
	@ApiModelProperty(value = "版本列表", required = true)
	private List<String> tags;

	public Long getProjectId() {
		return projectId;
	}

	public Long getRepoId() {
		return repoId;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public void setRepoId(Long repoId) {
		this.repoId = repoId;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

}
