/*
 * Describes one project in a list for API output, pairing a local id with the GitLab project id,
 * its HTTP repository address, a model or dataset type code, a description and labels. It extends
 * ResultResponse, so the base type's members travel with it.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("项目")
public class GitlabProjectResponse extends ResultResponse {
    /**
     * id and projectId are separate identifiers, the annotations marking the latter as GitLab's;
     * they are set independently and may differ.
     */
    @ApiModelProperty("id")
    private Long id;

    @ApiModelProperty("gitlab项目id")
    private Long projectId;

    @ApiModelProperty("名称")
    private String name;

    /**
     * httpRepo is stored as given; no URL check or rewriting is done here.
     */
    @ApiModelProperty("http仓库地址")
    private String httpRepo;

    @ApiModelProperty("0模型;1数据集")
    private Integer type;

    @ApiModelProperty("描述")
    private String describe;

    @ApiModelProperty("标签")
    private List<String> labels;

    public Long getId() {
        return id;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }

    public String getHttpRepo() {
        return httpRepo;
    }

    public Integer getType() {
        return type;
    }

    public String getDescribe() {
        return describe;
    }

    /**
     * Returns the stored labels list itself, so edits a caller makes to it change this response.
     */
    public List<String> getLabels() {
        return labels;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHttpRepo(String httpRepo) {
        this.httpRepo = httpRepo;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    /**
     * Keeps the caller's list reference rather than a copy.
     */
    public void setLabels(List<String> labels) {
        this.labels = labels;
    }
}
