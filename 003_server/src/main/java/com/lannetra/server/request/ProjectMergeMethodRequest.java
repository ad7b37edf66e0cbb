/*
 * Request body that picks a project's pull-request merge method by numeric code; Lombok's @Data
 * generates its accessors.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class ProjectMergeMethodRequest {

    @NotNull(message = "项目ID不能为空")
    private String projectId;

    /**
     * Uses the validator's default message, unlike projectId.
     */
    @NotNull
    @ApiModelProperty(value = "1使用 PR 合入者生成 Merge Commit,2使用 PR 创建者生成 Merge Commit," +
            "3通过 merge commit 合并,4fast - forward 合并")
    private Integer mergeMethod;
}
