/*
 * Asks for an email verification code to be sent to one address for a given purpose.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("发送邮箱验证码请求参数")
public class EamilValidateCodeRequest {
	@NotNull
	@ApiModelProperty(value = "发送验证码目标邮箱", required = true)
	private String email;

	@NotNull
	@ApiModelProperty(value = "需求类型：0注册，1重置密码，2绑定新邮箱", required = true)
	private Integer type;

	public String getEmail() {
		return email;
	}

	public Integer getType() {
		return type;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setType(Integer type) {
		this.type = type;
	}
}
