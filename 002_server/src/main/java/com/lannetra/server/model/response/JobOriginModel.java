/*
 * Groups a training job's id and name with the list of its versions, each a JobVersionModel.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("训练任务")
public class JobOriginModel {
    @ApiModelProperty("任务id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("版本")
    private List<JobVersionModel> versions;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored versions list itself, so edits a caller makes to it change this model.
     */
    public List<JobVersionModel> getVersions() {
        return versions;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Keeps the caller's list reference rather than a copy.
     */
    public void setVersions(List<JobVersionModel> versions) {
        this.versions = versions;
    }
}
