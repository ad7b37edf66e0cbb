package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 创建分支请求对象
 *
 */
@Data
@ApiModel(value = "CreateBranchRequest", description = "创建分支请求对象")
public class CreateBranchRequest {

    /**
     * 项目ID
     */
    @NotNull(message = "项目ID不能为空")
    private String projectId;

    /**
     * 分支名称
     */
    @NotNull(message = "分支名称不能为空")
    private String branchName;

    /**
     * 源分支
     */
    @NotNull(message = "源分支不能为空")
    private String sourceBranch;
}
