/*
 * Carries the input for adapting an image. The repository name, tag and harbor project ID identify
 * the image, and the script field holds the adaptation script text. Plain getters and setters
 * expose the four fields for binding, and nothing is computed here.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel(value = "镜像适配请求参数")
public class ImageAdaptRequest {

    @NotNull
    @ApiModelProperty(value = "镜像名称", required = true)
    private String repoName;

    @ApiModelProperty(value = "镜像版本", required = true)
    private String tag;

    @NotNull
    @ApiModelProperty(value = "harbor project ID", required = true)
    private Long projectId;

    /**
     * Optional; null when no script is sent.
     */
    @ApiModelProperty(value = "系统适配脚本内容")
    private String script;

    public String getRepoName() {
        return repoName;
    }

    public String getTag() {
        return tag;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getScript() {
        return script;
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

    public void setScript(String script) {
        this.script = script;
    }
}
