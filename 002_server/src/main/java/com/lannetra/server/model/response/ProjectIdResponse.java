/*
 * Response that adds a single project id to what ResultResponse carries. The id is a Long and may
 * be null.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("项目id")
public class ProjectIdResponse extends ResultResponse {
    @ApiModelProperty("项目id")
    private Long projectId;

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }
}
