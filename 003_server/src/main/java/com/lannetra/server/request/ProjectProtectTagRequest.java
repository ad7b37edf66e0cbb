/*
 * Request parameters for protecting a project tag by name; only projectId has a constraint.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class ProjectProtectTagRequest {

    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @ApiModelProperty(value = "tag名称")
    private String tagName;

    /**
     * Uses the same documented level names as branch protection.
     */
    @ApiModelProperty(value = "权限用户等级（developer，maintainer，none，默认maintainer）")
    private String createAccessLevel;
}
