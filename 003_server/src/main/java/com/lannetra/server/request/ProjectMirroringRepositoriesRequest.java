/*
 * Request to add a push mirror for a project. projectId and targetUrl must be non-null. authType
 * decides which credentials apply: token for HTTPS_TOKEN, username and password for HTTPS_BASIC,
 * and none for NONE. The Boolean flags may be null.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 * 添加推送镜像请求
 */
@Data
public class ProjectMirroringRepositoriesRequest {

    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @NotNull(message = "镜像仓库地址不能为空")
    @ApiModelProperty("镜像仓库地址")
    private String targetUrl;

    @ApiModelProperty("认证方式：NONE, HTTPS_TOKEN, HTTPS_BASIC")
    private String authType;

    @ApiModelProperty("访问令牌(HTTPS_TOKEN)")
    private String token;

    @ApiModelProperty("用户名(HTTPS_BASIC)")
    private String username;

    @ApiModelProperty("密码(HTTPS_BASIC)")
    private String password;

    @ApiModelProperty("是否启用,为null默认启用")
    private Boolean enabled;

    @ApiModelProperty("仅镜像受保护分支")
    private Boolean onlyProtectedBranchess;

    @ApiModelProperty("保留分叉的引用")
    private Boolean keepDivergentRefss;
}
