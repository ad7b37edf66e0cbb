/*
 * Request body for adding a member to a team, where only the team id is validated.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("创建团队成员请求参数")
public class CreateDepRoleRequest {
    /**
     * Checked for null only where the request is validated.
     */
    @ApiModelProperty(value = "团队id", required = true)
    @NotNull
    private Long depId;

    /**
     * Username, name, password and phone carry no constraints here, so each may arrive null or
     * empty.
     */
    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String name;

    /**
     * Held as received, with no hashing or length check in this class.
     */
    @ApiModelProperty("密码")
    private String password;

    @ApiModelProperty("手机号")
    private String phone;

    public Long getDepId() {
        return depId;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
