/*
 * Request body for changing the labels on one platform image tag. The image is named by repoName
 * and tag, both required non-null. The new labels arrive both as ids and as names, next to the
 * list of names as it was before the edit. The module list says which usage the request applies
 * to.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * 修改平台镜像标签
 */
@ApiModel(value = "EditPlatfoemImageLabelRequest", description = "修改平台镜像标签")
public class EditPlatfoemImageLabelRequest {

    @NotNull
    @ApiModelProperty(value = "镜像名称", required = true)
    private String repoName;

    @NotNull
    @ApiModelProperty(value = "版本", required = true)
    private String tag;

    /**
     * labelIds and labelNames are separate lists, and nothing here requires them to match in
     * length or order.
     */
    @ApiModelProperty(value = "设置标签名称", required = true)
    private List<Integer> labelIds;

    /**
     * Codes as documented: 0 training environment, 1 training job, 2 inference service; values
     * outside these are not rejected here.
     */
    @ApiModelProperty("0训练环境，1训练任务, 2推理服务")
    private List<Integer> module;

    @ApiModelProperty(value = "设置标签名称", required = true)
    private List<String> labelNames;

    /**
     * Holds the label names from before the edit, carried alongside the new names in the same
     * request.
     */
    @ApiModelProperty("修改之前的标签")
    private List<String> labelNamesBefore;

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

    public List<String> getLabelNames() {
        return labelNames;
    }

    public List<String> getLabelNamesBefore() {
        return labelNamesBefore;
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

    public void setLabelNames(List<String> labelNames) {
        this.labelNames = labelNames;
    }

    public void setLabelNamesBefore(List<String> labelNamesBefore) {
        this.labelNamesBefore = labelNamesBefore;
    }
}
