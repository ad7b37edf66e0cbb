/*
 * Carries a password reset: the username, the phone number or email the code was sent to, the code
 * the user typed and the new password.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("找回密码请求参数")
public class ForgetPwdRequest {
	@NotNull
	@ApiModelProperty(value = "用户名", required = true)
	private String username;

	/**
	 * One field holds either a phone number or an email, so the handler has to work out which kind
	 * it received.
	 */
	@NotNull
	@ApiModelProperty(value = "用户手机或邮箱", required = true)
	private String account;

	@ApiModelProperty("用户输入的验证码")
	private String validateCode;

	@NotNull
	@ApiModelProperty(value = "新密码", required = true)
	private String password;

	public String getUsername() {
		return username;
	}

	public String getAccount() {
		return account;
	}

	public String getValidateCode() {
		return validateCode;
	}

	public String getPassword() {
		return password;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setValidateCode(String validateCode) {
		this.validateCode = validateCode;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
