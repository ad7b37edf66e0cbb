/*
 * Lists the users to remove from a department, with the department given by depId.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * @Description 部门移除成员请求参数
*/
@ApiModel("部门移除成员请求参数")
public class RoleSelectRequest {

    @NotNull
    private List<Long> userIds;

    /**
     * Has no constraint, so the department id may arrive null.
     */
    @ApiModelProperty("部门id")
    private Long depId;

    public List<Long> getUserIds() {
        return userIds;
    }

    public Long getDepId() {
        return depId;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }
}
