/*
 * Request body changing a member's role in a team.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("修改成员角色请求参数")
public class MemberChangeRequest {
    /**
     * User and team ids are both required, checked for null only where the request is validated.
     */
    @ApiModelProperty(value = "用户id", required = true)
    @NotNull
    private Long userId;

    @ApiModelProperty(value = "团队id", required = true)
    @NotNull
    private Long depId;

    /**
     * Boxed, so an omitted role stays null; any default of 3 must be applied by the caller, not
     * this class.
     */
    @ApiModelProperty("角色,默认3")
    private Integer type;

    public Long getUserId() {
        return userId;
    }

    public Long getDepId() {
        return depId;
    }

    public Integer getType() {
        return type;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
