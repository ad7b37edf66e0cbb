/*
 * Holds the input for accepting a merge request; bean validation rejects a null project ID or
 * merge request ID, and Lombok @Data generates the accessors.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
@ApiModel(value = "MergeRequestAcceptRequest", description = "分支合入请求对象")
public class MergeRequestAcceptRequest {

    @NotNull(message = "项目ID不能为空")
    @ApiModelProperty("项目ID")
    private String projectId;

    @NotNull(message = "合并请求id")
    @ApiModelProperty("合并请求id")
    private Long mergeRequestId;

    @ApiModelProperty("评论内容")
    private String mergeCommitMessage;

    /**
     * Defaults to 0, so the source branch is kept when the client omits this field.
     */
    @ApiModelProperty("是否删除源分支 0：不删除；1：删除")
    private Integer shouldRemoveSourceBranch = 0;

}
