/*
 * Carries a new department's name and the ids of the users to set as its supervisors.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * 添加部门请求参数
 */
@ApiModel("添加部门请求参数")
public class CreateGroupRequest {

    @ApiModelProperty(value = "部门名称", required = true)
    @NotNull
    private String name;

    /**
     * Holds a list of user ids, so a department can take several supervisors. It may be null or
     * empty.
     */
    @ApiModelProperty("userId,部门主管")
    private List<Long> userId;

    public String getName() {
        return name;
    }

    public List<Long> getUserId() {
        return userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(List<Long> userId) {
        this.userId = userId;
    }
}
