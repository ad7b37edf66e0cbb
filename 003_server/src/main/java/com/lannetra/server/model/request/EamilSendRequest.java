package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

/**
 * Request to send the host serial number to an email address.
 */
@ApiModel("发送主机序列号邮件请求参数")
public class EamilSendRequest {
	@NotNull
	@ApiModelProperty(value = "目标邮箱", required = true)
	private String email;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
