/*
 * Pairs an account id with an active flag for enabling or disabling that account, read through
 * plain accessors.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ModMgrUserRequest", description = "账号(启用/禁用)请求对象")
public class ModMgrUserRequest {

	@ApiModelProperty(value = "编号", required = true)
	private Long id;

	/**
	 * Documented as 1 enabled and 0 disabled.
	 */
	@ApiModelProperty(value = "启用/禁用　1启用,0禁用", required = true)
	private Integer active;

	public Long getId() {
		return id;
	}

	public Integer getActive() {
		return active;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setActive(Integer active) {
		this.active = active;
	}

}
