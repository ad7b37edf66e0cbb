/*
 * Carries a project id, a repository id and the new remark text for that repository, through plain
 * accessors with no checks.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "HarborRepoRemarkRequest", description = "修改分组镜像备注")
public class HarborRepoRemarkRequest {

	/**
	 * The required flags here only mark fields in the Swagger docs; this class still accepts a
	 * null id.
	 */
	@ApiModelProperty(value = "分组id", required = true)
	private Long projectId;

	@ApiModelProperty(value = "分组id", required = true)
	private Long repoId;

	/**
	 * Any String, including an empty one or null, is stored unchanged.
	 */
	@ApiModelProperty(value = "分组备注", required = true)
	private String remark;

	public Long getProjectId() {
		return projectId;
	}

	public Long getRepoId() {
		return repoId;
	}

	public String getRemark() {
		return remark;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public void setRepoId(Long repoId) {
		this.repoId = repoId;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
