/*
 * Body for moving a project to a new path; @NotNull rejects a missing id or path, but an empty
 * string passes.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 * 项目路径修改请求
 */
@Data
public class UpdateProjectPathRequest {
    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @NotNull(message = "路径不能为空")
    @ApiModelProperty("新路径")
    private String path;
}
