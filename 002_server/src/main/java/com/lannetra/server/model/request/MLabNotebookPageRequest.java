/*
 * Paged request listing notebook versions of one project.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("notebook版本列表请求参数")
public class MLabNotebookPageRequest extends PageRequest {
    /**
     * Required; null-checked only where the request is validated, while paging defaults come from
     * PageRequest.
     */
    @ApiModelProperty(value = "项目id", required = true)
    @NotNull
    private Long projectId;

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }
}
