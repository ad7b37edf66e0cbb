/*
 * Holds one login record for API clients. Every field starts null and is filled through the
 * setters by whatever code builds the response. The Swagger annotations only feed the generated
 * API docs. Login time and duration are carried as ready-formatted strings, so any parsing or
 * arithmetic on them happens before they are set here.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * description :登录历史信息
 */
@ApiModel(value = "LoginHistoryResponse", description="登录历史")
public class LoginHistoryResponse {
    @ApiModelProperty("登录IP")
    private String loginIp;
    @ApiModelProperty("姓名")
    private String name;
    @ApiModelProperty("用户名")
    private String userName;
    /**
     * Only 1 and 0 are described. As a boxed Integer it may also be null when never set, and
     * nothing here checks the value.
     */
    @ApiModelProperty("1超级管理员,0其他")
    private Integer isAdmin;
    @ApiModelProperty("登陆时间")
    private String loginTime;
    @ApiModelProperty("登录时长")
    private String loginDuration;

    public String getLoginIp() {
        return loginIp;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public Integer getIsAdmin() {
        return isAdmin;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public String getLoginDuration() {
        return loginDuration;
    }

    public void setLoginIp(String loginIp) {
        this.loginIp = loginIp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setIsAdmin(Integer isAdmin) {
        this.isAdmin = isAdmin;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    public void setLoginDuration(String loginDuration) {
        this.loginDuration = loginDuration;
    }
}
