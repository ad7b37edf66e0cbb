/*
 * Wraps an invite code String in a ResultResponse, inheriting the base type's members; the code is
 * null until set.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("邀请")
public class InviteResponse extends ResultResponse {
    @ApiModelProperty("邀请码")
    private String inviteCode;

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }
}
