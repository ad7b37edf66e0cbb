/*
 * Carries an invitation of a user into a team: the team id, the invited user's id and the invite
 * link. None of the three fields has a validation constraint, so required=true only documents
 * them, and nulls pass through binding.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "邀请成员请求参数")
public class InviteMemberRequest {

    @ApiModelProperty(value = "团队id", required = true)
    private Long depId;

    @ApiModelProperty(value = "被邀请用户id", required = true)
    private Long userId;

    @ApiModelProperty(value = "邀请链接", required = true)
    private String linkurl;

    public Long getDepId() {
        return depId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getLinkurl() {
        return linkurl;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }
}
