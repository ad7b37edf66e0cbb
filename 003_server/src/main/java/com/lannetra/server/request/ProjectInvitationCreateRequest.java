/*
 * Request body for creating a project invitation with a role, a use limit, remarks and an expiry,
 * all tied to one project.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

import javax.validation.constraints.NotNull;

@Data
public class ProjectInvitationCreateRequest {

    /**
     * Only this field is checked when the request is validated. The role, use limit and expiry may
     * all be null.
     */
    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @ApiModelProperty("用户角色(10:访客Guest,20:报告者Reporter,30:开发者Developer,40:维护者Maintainer,50:所有者Owner)")
    private Integer accessLevel;

    @ApiModelProperty("最大使用次数（-1表示无限制）")
    private Integer maxUses;

    @ApiModelProperty("remarks")
    private String remarks;

    @ApiModelProperty("过期时间")
    private Date expiresAt;
}
