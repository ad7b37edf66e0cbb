/*
 * Request body that adds a user to a project by username or email, with a numeric role level.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class ProjectMemberAddRequest {

    @NotNull(message = "项目ID不能为空")
    private String projectId;

    /**
     * With no message given, a failure here reports the validator's default text.
     */
    @NotNull
    @ApiModelProperty("被邀请用户名或邮箱")
    private String identifier;

    @ApiModelProperty("用户角色(10:访客Guest,20:报告者Reporter,30:开发者Developer,40:维护者Maintainer,50:所有者Owner)")
    private Integer accessLevel;
}
