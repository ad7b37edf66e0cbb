/*
 * Filters for listing merge requests. Every field is optional and unvalidated; the string fields
 * take the values named in their annotations, and author and assignee are numeric GitLab user ids,
 * unlike the string projectId.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 合并请求列表过滤条件
 */
@Data
public class MergeRequestFilterRequest {

    @ApiModelProperty("项目ID")
    private String projectId;

    @ApiModelProperty("范围：created_by_me, assigned_to_me, all")
    private String scope;

    @ApiModelProperty("排序：asc, desc")
    private String sort;

    @ApiModelProperty("排序字段：created_at, updated_at")
    private String orderBy;

    @ApiModelProperty("状态：opened, closed, locked, merged, all")
    private String state;

    @ApiModelProperty("作者gitlab用户ID")
    private Long authorId;

    @ApiModelProperty("指派人gitlab用户ID")
    private Long assigneeId;

    @ApiModelProperty("搜索关键词")
    private String search;
}
