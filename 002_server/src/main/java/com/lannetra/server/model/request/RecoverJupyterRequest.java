/*
 * Request body restoring a notebook version within a project.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("恢复notebook版本请求参数")
public class RecoverJupyterRequest {
    /**
     * Required; null-checked only where the request is validated.
     */
    @ApiModelProperty(value = "项目id", required = true)
    @NotNull
    private Long projectId;

    /**
     * Also required, but nothing here checks that the version belongs to the project.
     */
    @ApiModelProperty(value = "版本id", required = true)
    @NotNull
    private Long notebookId;

    public Long getProjectId() {
        return projectId;
    }

    public Long getNotebookId() {
        return notebookId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setNotebookId(Long notebookId) {
        this.notebookId = notebookId;
    }
}
