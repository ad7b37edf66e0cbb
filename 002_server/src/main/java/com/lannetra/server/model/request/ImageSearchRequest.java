/*
 * Holds the filter for listing images within one repository project: the project id, which is
 * @NotNull, and a search text.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel(value = "镜像列表请求参数")
public class ImageSearchRequest {

    @NotNull
    @ApiModelProperty(value = "镜像仓库分组id", required = true)
    private Long projectId;

    /**
     * Documented as required but not validated, so a null search passes binding.
     */
    @ApiModelProperty(value = "搜索内容", required = true)
    private String search;

    public Long getProjectId() {
        return projectId;
    }

    public String getSearch() {
        return search;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setSearch(String search) {
        this.search = search;
    }
}
