/*
 * Carries what a user sends to join a department by invitation: the user id and the invite code.
 * Neither field is validated, so this class does not reject a null or empty code.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "通过邀请加入部门请求参数")
public class JoinDepRequest {

    @ApiModelProperty(value = "被邀请用户id", required = true)
    private Long userId;

    @ApiModelProperty(value = "邀请码", required = true)
    private String inviteCode;

    public Long getUserId() {
        return userId;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }
}
