/*
 * Selects the repository within a project whose versions are listed. Both the project id and the
 * repository name are @NotNull, so a validated request always identifies one repository in one
 * project.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel(value = "镜像版本列表请求参数")
public class ImageTagsRequest {

    @NotNull
    @ApiModelProperty(value = "镜像仓库分组id", required = true)
    private Long projectId;

    @NotNull
    @ApiModelProperty(value = "镜像名称", required = true)
    private String repoName;

    public Long getProjectId() {
        return projectId;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }
}
