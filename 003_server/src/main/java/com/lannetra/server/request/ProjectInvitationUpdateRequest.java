/*
 * Request body for editing an existing invitation's role and expiry. The invitation is picked by
 * its code, not by a project ID.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

import javax.validation.constraints.NotNull;

@Data
public class ProjectInvitationUpdateRequest {

    /**
     * The validation message here is the field name itself, not a sentence like the other requests
     * use.
     */
    @NotNull(message = "invitationCode")
    private String invitationCode;

    @ApiModelProperty("用户角色(10:访客Guest,20:报告者Reporter,30:开发者Developer,40:维护者Maintainer,50:所有者Owner)")
    private Integer accessLevel;

    @ApiModelProperty("过期时间")
    private Date expiresAt;
}
