/*
 * Pairs an account id with a new password for a password change; the password is stored as the
 * String it was set with, with no checks.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ModMgrUserPwdRequest", description = "账号密码请求对象")
public class ModMgrUserPwdRequest {

	@ApiModelProperty(value = "编号", required = true)
	private Long id;

	@ApiModelProperty(value = "新密码", required = true)
	private String pwd;

	public Long getId() {
		return id;
	}

	public String getPwd() {
		return pwd;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

}
