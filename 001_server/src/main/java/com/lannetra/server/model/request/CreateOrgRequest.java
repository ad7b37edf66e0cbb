/*
 * Describes a new organisation together with its first administrator account. It also carries
 * contact details, a billing mode, an initial top-up amount and an enabled flag.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "CreateOrgRequest", description = "创建组织")
public class CreateOrgRequest {
    @ApiModelProperty(value = "组织名", required = true)
    private String name;
    @ApiModelProperty(value = "管理员帐号", required = true)
    private String adminUser;
    @ApiModelProperty(value = "管理员密码", required = true)
    private String adminPwd;
    @ApiModelProperty(value = "邮箱", required = false)
    private String email;
    @ApiModelProperty(value = "手机号", required = true)
    private Long phone;
    @ApiModelProperty(value = "0表示免费，１表示计费", required = true)
    private Integer free;
    @ApiModelProperty(value = "充值金额", required = false)
    private Double balance;
    @ApiModelProperty(value = "是否启用 0禁用，１启用", required = false)
    private Integer status;

    public String getName() {
	return name;
    }

    public String getAdminUser() {
	return adminUser;
    }

    public String getAdminPwd() {
	return adminPwd;
    }

    public String getEmail() {
	return email;
    }

    public Long getPhone() {
	return phone;
    }

    public Integer getFree() {
	return free;
    }

    public Double getBalance() {
	return balance;
    }

    public Integer getStatus() {
	return status;
    }

    public void setName(String name) {
	this.name = name;
    }

    public void setAdminUser(String adminUser) {
	this.adminUser = adminUser;
    }

    public void setAdminPwd(String adminPwd) {
	this.adminPwd = adminPwd;
    }

    public void setEmail(String email) {
	this.email = email;
    }

    public void setPhone(Long phone) {
	this.phone = phone;
    }

    public void setFree(Integer free) {
	this.free = free;
    }

    public void setBalance(Double balance) {
	this.balance = balance;
    }

    public void setStatus(Integer status) {
	this.status = status;
    }

}
