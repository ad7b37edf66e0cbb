/*
 * Carries the details for creating an account with a role: display name, login username, password,
 * the group ids it joins and a level that chooses teacher or student. name, username, password and
 * level carry @NotNull.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * 创建角色请求参数
 */
@ApiModel("新建角色请求参数")
public class CreateRoleRequest {

    @ApiModelProperty(value = "姓名", required = true)
    @NotNull
    private String name;

    @ApiModelProperty(value = "用户名", required = true)
    @NotNull
    private String username;

    @ApiModelProperty(value = "密码", required = true)
    @NotNull
    private String password;

    /**
     * Ids of the groups the new account joins; optional, so the list may be null or empty.
     */
    @ApiModelProperty("groupId")
    private List<Long> groups;

    @ApiModelProperty(value = "创建角色类型(2老师；3学生)", required = true)
    @NotNull
    private Integer level;

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public List<Long> getGroups() {
        return groups;
    }

    public Integer getLevel() {
        return level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setGroups(List<Long> groups) {
        this.groups = groups;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
