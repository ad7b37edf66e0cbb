/*
 * Pairs a portal configuration id with a display status for showing or hiding that entry.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ModPortalConfigRequest", description = "启用/禁用门户网站")
public class ModPortalConfigRequest {

	@ApiModelProperty(value = "编号", required = true)
	private Long id;

	/**
	 * Documented as 0 shown and 1 hidden; as an Integer it lets any other number, or null, pass
	 * through unchecked.
	 */
	@ApiModelProperty(value = "0显示,1不显示", required = true)
	private Integer status;

	public Long getId() {
		return id;
	}

	public Integer getStatus() {
		return status;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

}
