/*
 * Request parameters for protecting a project branch; only projectId has a constraint, so the
 * other fields may be null.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 * @desc 保护分支请求参数
 */
@Data
public class ProjectProtectBranchRequest {

    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @ApiModelProperty(value = "分支名称")
    private String branchName;

    /**
     * The allowed levels and the maintainer default are documented, not set by this class.
     */
    @ApiModelProperty(value = "推送权限用户等级（developer，maintainer，none，默认maintainer）")
    private String pushAccessLevel;

    @ApiModelProperty(value = "合并权限用户等级（developer，maintainer，none，默认maintainer）")
    private String mergeAccessLevel;
}
