/*
 * Adds dataset-list filters to the paging fields inherited from PageRequest: a status, a
 * creation-time sort direction, a user id and a free-text search term. Any of them may be null.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 数据集筛选查询
 */
@ApiModel("数据集列表筛选")
public class DatasetSortPageRequest extends PageRequest {

    @ApiModelProperty("按状态筛选")
    private Integer status;

    /**
     * 0 sorts by creation time descending and 1 ascending; other values are not rejected here.
     */
    @ApiModelProperty("按创建时间排序0:降序1:升序")
    private Integer timeSort;

    @ApiModelProperty("用户筛选")
    private Long userId;

    /**
     * A single search string, documented as matched against name, sequence and username.
     */
    @ApiModelProperty("搜索条件name;sequence;username")
    private String search;

    public Integer getStatus() {
        return status;
    }

    public Integer getTimeSort() {
        return timeSort;
    }

    public Long getUserId() {
        return userId;
    }

    public String getSearch() {
        return search;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTimeSort(Integer timeSort) {
        this.timeSort = timeSort;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setSearch(String search) {
        this.search = search;
    }
}
