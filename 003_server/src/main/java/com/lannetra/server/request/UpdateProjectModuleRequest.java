/*
 * Request body that switches a project's pull request and discussion features on or off.
 * Validation requires only the project ID.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class UpdateProjectModuleRequest {

    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @ApiModelProperty("pullRequest开启")
    private Boolean pullRequestEnabled;

    @ApiModelProperty("讨论开启")
    private Boolean discussEnabled;
}
