/*
 * Carries one repository group for a list response: the repository and group ids, name, version
 * count, tag list, creation time and remark, filled by setters and read by getters.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "ListHarborRepoResponse", description = "获取仓库分组列表")
public class ListHarborRepoResponse {

    @ApiModelProperty(value = "仓库编号")
    private Long projectId;

    @ApiModelProperty(value = "分组编号")
    private Long repoId;

    @ApiModelProperty(value = "分组名")
    private String name;

    /**
     * Stored as given, not counted from repotags, so a caller that changes the tags must update it
     * too.
     */
    @ApiModelProperty(value = "分组版本数")
    private Integer versionCount;

    /**
     * Starts as an empty list, so getRepotags is non-null until setRepotags replaces it.
     */
    @ApiModelProperty(value = "分组tag列表")
    private List<HarborRepoTagResponse> repotags = new ArrayList<HarborRepoTagResponse>();

    @ApiModelProperty(value = "创建时间")
    private String createdAt;

    @ApiModelProperty(value = "描述")
    private String remark;

    public Long getProjectId() {
        return projectId;
    }

    public Long getRepoId() {
        return repoId;
    }

    public String getName() {
        return name;
    }

    public Integer getVersionCount() {
        return versionCount;
    }

    /**
     * Returns the held list itself, so adding to it changes this response.
     */
    public List<HarborRepoTagResponse> getRepotags() {
        return repotags;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getRemark() {
        return remark;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersionCount(Integer versionCount) {
        this.versionCount = versionCount;
    }

    /**
     * Replaces the default list outright; passing null makes getRepotags return null.
     */
    public void setRepotags(List<HarborRepoTagResponse> repotags) {
        this.repotags = repotags;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
