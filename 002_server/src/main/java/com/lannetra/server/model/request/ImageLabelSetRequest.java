/*
 * Sets labels on one image version, identified by repository name, tag and harbor project ID, and
 * records which modules that version applies to. The three identifying fields are @NotNull, while
 * the label ids and the module list have no constraint, so either may be null.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

@ApiModel(value = "镜像版本设置标签请求参数")
public class ImageLabelSetRequest {
    @NotNull
    @ApiModelProperty(value = "镜像名称", required = true)
    private String repoName;

    @NotNull
    @ApiModelProperty(value = "版本", required = true)
    private String tag;

    /**
     * The property text calls these label names, but the field holds integer ids.
     */
    @ApiModelProperty(value = "设置标签名称", required = true)
    private List<Integer> labelIds;

    /**
     * Each element is a module code: 0 training environment, 1 training job, 2 inference service.
     * Several codes may be given together, for example [0, 2].
     */
    @ApiModelProperty(value = "0训练环境，1训练任务, 2推理服务")
    private List<Integer> module;

    @NotNull
    @ApiModelProperty(value = "harbor project ID", required = true)
    private Long projectId;

    public String getRepoName() {
        return repoName;
    }

    public String getTag() {
        return tag;
    }

    public List<Integer> getLabelIds() {
        return labelIds;
    }

    public List<Integer> getModule() {
        return module;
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

    public void setLabelIds(List<Integer> labelIds) {
        this.labelIds = labelIds;
    }

    public void setModule(List<Integer> module) {
        this.module = module;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }
}
