/*
 * Enables or disables a set of users, optionally within one department.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * @Description 部门成员启用禁用请求参数
*/
@ApiModel("部门成员启用禁用请求参数")
public class StateRoleRequest {

    /**
     * Only a null list fails. An empty list passes, and so does a list with repeated ids.
     */
    @NotNull
    @ApiModelProperty(value = "用户id", required = true)
    private List<Long> userIds;

    @NotNull
    @ApiModelProperty(value = "-1禁用，1启用", required = true)
    private Integer state;

    /**
     * Has no constraint, so the department id may be null.
     */
    @ApiModelProperty("部门id")
    private Long depId;

    public List<Long> getUserIds() {
        return userIds;
    }

    public Integer getState() {
        return state;
    }

    public Long getDepId() {
        return depId;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }
}
