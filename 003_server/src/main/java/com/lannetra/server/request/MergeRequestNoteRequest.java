/*
 * Carries a comment on a merge request; the project ID and merge request ID must be non-null under
 * bean validation, while the text and note ID are optional.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
@ApiModel(value = "MergeRequestNoteRequest", description = "分支合并评论请求对象")
public class MergeRequestNoteRequest {

    @NotNull(message = "项目ID不能为空")
    @ApiModelProperty("项目ID")
    private String projectId;

    @NotNull(message = "合并请求id")
    @ApiModelProperty("合并请求id")
    private Long mergeRequestId;

    /**
     * No constraint here, so a null or empty comment passes validation.
     */
    @ApiModelProperty("评论内容")
    private String comment;

    @ApiModelProperty("评论id")
    private Long noteId;

}
