/*
 * Holds a notice remark and a power code for a management user notice, with no logic beyond the
 * accessors.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MgrUserNoticeRequest", description = "管理端用户通知请求对象")
public class MgrUserNoticeRequest {
	@ApiModelProperty(value = "通知描述", required = false)
	private String remark;

	/**
	 * Documented as 1 for customer review and 2 for environment review; both fields are optional
	 * and may be null.
	 */
	@ApiModelProperty(value = "1表示客户审核，2表示环境审核", required = false)
	private Integer power;

	public String getRemark() {
		return remark;
	}

	public Integer getPower() {
		return power;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setPower(Integer power) {
		this.power = power;
	}

}
