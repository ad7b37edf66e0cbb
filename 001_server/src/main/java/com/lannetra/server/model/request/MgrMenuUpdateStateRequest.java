/*
 * Carries only a menu id and its new state, so a menu's state can change without resending the
 * other fields.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MgrMenuUpdateStateRequest", description = "更新后台菜单状态")
public class MgrMenuUpdateStateRequest {

	@ApiModelProperty(value = "序号", required = true)
	private Long id;

	/**
	 * Documented as 0 enabled and 1 disabled, the same as in MgrMenuUpdateRequest.
	 */
	@ApiModelProperty(value = "状态(0表示启用，1表示禁用)", required = true)
	private Integer state;

	public Long getId() {
		return id;
	}

	public Integer getState() {
		return state;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setState(Integer state) {
		this.state = state;
	}

}
