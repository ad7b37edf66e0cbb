/*
 * Asks to expand the image repository identified by projectId by a capacity given in GB.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("镜像仓库扩容请求参数")
public class RepoCapacityRequest {
    @ApiModelProperty(value = "镜像仓库id", required = true)
    @NotNull
    private Long projectId;

    @ApiModelProperty(value = "扩容容量(GB)", required = true)
    @NotNull
    private Integer capacity;

    public Long getProjectId() {
        return projectId;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }
}
