/*
 * Carries a project id and a flag, documented as true for public and false for private.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "HarborRepoPublicRequest", description = "修改分组公开/私有")
public class HarborRepoPublicRequest {

	/**
	 * The field is capitalised, but the accessors are getId and setId, so the bean property is id.
	 */
	@ApiModelProperty(value = "project_id", required = true)
	private Long Id;

	@ApiModelProperty(value = "true公开/false私有", required = true)
	private Boolean flag;

	public Long getId() {
		return Id;
	}

	public Boolean getFlag() {
		return flag;
	}

	public void setId(Long Id) {
		this.Id = Id;
	}

	public void setFlag(Boolean flag) {
		this.flag = flag;
	}

}
