/*
 * Request body toggling whether merges need a successful pipeline.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class ProjectMergeChecksRequest {

    @NotNull(message = "项目ID不能为空")
    private String projectId;

    /**
     * Both fields are required, so omitting the toggle fails validation.
     */
    @NotNull
    @ApiModelProperty("流水线必须成功：false关闭，true开启")
    private Boolean pipelineMustSucceed;
}
