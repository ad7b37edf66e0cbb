/*
 * Searches members by text, optionally within a single department.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @Description 搜索成员请求参数
*/
@ApiModel("搜索成员请求参数")
public class SearchRequest {

    @ApiModelProperty("搜索内容")
    private String search;

    /**
     * Has no constraint, so a null department id passes.
     */
    @ApiModelProperty("部门id")
    private Long depId;

    public String getSearch() {
        return search;
    }

    public Long getDepId() {
        return depId;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }
}
