/*
 * Identifies a merge request by project ID, source branch and target branch. All three fields must
 * be non-null, although the schema marks only the first two as required.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 合并请求状态请求对象
 *
 */
@Data
public class MergeRequestStatusRequest {
    @NotNull(message = "项目ID不能为空")
    @Schema(description = "项目ID", required = true)
    private String projectId;

    /**
     * 源分支
     */
    @NotNull(message = "源分支不能为空")
    @Schema(description = "源分支", required = true)
    private String sourceBranch;
    /**
     * 目标分支
     */
    @NotNull(message = "目标分支不能为空")
    @Schema(description = "目标分支")
    private String targetBranch;
}
