/*
 * Identifies one image for an operation by repository name, tag and an optional harbor project ID.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel(value = "镜像操作请求参数")
public class ImageSelectRequest {

    @NotNull
    @ApiModelProperty(value = "镜像名称", required = true)
    private String repoName;

    /**
     * Per its property text, a null tag means the whole repository is deleted rather than a single
     * version. Set it to target one tag.
     */
    @ApiModelProperty(value = "版本(tag is null will delete the repositories)", required = true)
    private String tag;

    @ApiModelProperty(value = "harbor project ID")
    private Long projectId;

    public String getRepoName() {
        return repoName;
    }

    public String getTag() {
        return tag;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }
}
