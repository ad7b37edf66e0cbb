/*
 * Shares the image repository named by projectId with the teams whose ids are listed in
 * groupSelects.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import javax.validation.constraints.NotNull;

@ApiModel("镜像仓库共享请求参数")
public class RepoDepSelectRequest {
    @ApiModelProperty(value = "镜像仓库id", required = true)
    @NotNull
    private Long projectId;

    /**
     * The list has no constraint, so it may be null, empty or hold duplicates; the getter returns
     * the same list instance, so changing it changes this request.
     */
    @ApiModelProperty("团队id列表")
    private List<Long> groupSelects;

    public Long getProjectId() {
        return projectId;
    }

    public List<Long> getGroupSelects() {
        return groupSelects;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setGroupSelects(List<Long> groupSelects) {
        this.groupSelects = groupSelects;
    }
}
