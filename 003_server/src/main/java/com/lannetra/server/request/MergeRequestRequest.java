/*
 * Request body for creating or updating a merge request, where mergeRequestId is only needed when
 * updating. Lombok @Data generates the accessors. The @NotNull constraints reject only a null
 * project ID, source branch, target branch or title, so empty strings still pass validation.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 合并请求请求对象
 *
 */
@Data
@Schema(description = "创建修改合并请求对象")
public class MergeRequestRequest {
    /**
     * 合并请求ID
     */
    @Schema(description = "合并请求ID,修改时需要")
    private Long mergeRequestId;

    /**
     * 项目ID
     */
    @NotNull(message = "项目ID不能为空")
    @Schema(description = "项目ID")
    private String projectId;
    /**
     * 源分支
     */
    @NotNull(message = "源分支不能为空")
    @Schema(description = "源分支")
    private String sourceBranch;
    /**
     * 目标分支
     */
    @NotNull(message = "目标分支不能为空")
    @Schema(description = "目标分支")
    private String targetBranch;
    /**
     * 合并请求标题
     */
    @NotNull(message = "合并请求标题不能为空")
    @Schema(description = "合并请求标题")
    private String title;

    /**
     * 合并请求描述
     */
    @Schema(description = "合并请求描述")
    private String description;

    /**
     * Single assignee ID, kept next to the assigneeIds list; nothing here links the two or
     * requires either one.
     */
    @Schema(description = "合并人ID")
    private Long assigneeId;

    @Schema(description = "分配给的成员ID列表")
    private List<Long> assigneeIds;

    /**
     * Unconstrained string: the schema names CLOSE and REOPEN, but any value, or null, passes
     * validation.
     */
    @Schema(description = "合并请求状态 CLOSE; REOPEN")
    private String stateEvent;

    /**
     * 合并后是否删除源分支 0 不删除,1 删除,默认不删除
     */
    @Schema(description = "是否删除源分支:0 不删除;1 删除")
    private Integer removeSourceBranch = 0;
}
