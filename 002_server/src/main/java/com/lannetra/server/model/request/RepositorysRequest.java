/*
 * Filters for listing image repositories: an optional user id, a free-text search string and a
 * public flag, all nullable.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("镜像仓库列表请求参数")
public class RepositorysRequest {
    @ApiModelProperty("用户筛选")
    private Long userId;

    @ApiModelProperty("搜索内容")
    private String search;

    /**
     * Swagger documents 0 as not public and 1 as public; null carries no filter value, and nothing
     * here rejects other integers.
     */
    @ApiModelProperty("是否公开:0否;1是")
    private Integer publicType;

    public Long getUserId() {
        return userId;
    }

    public String getSearch() {
        return search;
    }

    public Integer getPublicType() {
        return publicType;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setPublicType(Integer publicType) {
        this.publicType = publicType;
    }
}
