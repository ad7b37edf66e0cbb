/*
 * Extends PageRequest with sort and filter options for the image import (pull) history list.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModelProperty;

public class ImagePullHistorySortPageRequest extends PageRequest{

    /**
     * 0 sorts by import time descending and 1 ascending; null leaves time sorting unset.
     */
    @ApiModelProperty("按导入时间排序0:降序1:升序")
    private Integer timeSort;

    /**
     * Uses the same codes as timeSort, applied to status instead.
     */
    @ApiModelProperty("按状态排序0:降序1:升序")
    private Integer statusSort;

    /**
     * Restricts the list to one user's records.
     */
    @ApiModelProperty("用户筛选")
    private Long userId;

    public Integer getTimeSort() {
        return timeSort;
    }

    public Integer getStatusSort() {
        return statusSort;
    }

    public Long getUserId() {
        return userId;
    }

    public void setTimeSort(Integer timeSort) {
        this.timeSort = timeSort;
    }

    public void setStatusSort(Integer statusSort) {
        this.statusSort = statusSort;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
