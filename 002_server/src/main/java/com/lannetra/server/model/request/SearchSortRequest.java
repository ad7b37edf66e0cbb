/*
 * Adds a creation-time sort flag and a user id to the members it inherits from PageRequest, for a
 * generic list query.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @Description 列表请求参数
*/
@ApiModel("列表请求参数")
public class SearchSortRequest extends PageRequest {

    @ApiModelProperty("按创建时间排序0:降序1:升序")
    private Integer timeSort;

    /**
     * Optional: with no constraint, a null userId passes validation.
     */
    @ApiModelProperty("用户id")
    private Long userId;

    public Integer getTimeSort() {
        return timeSort;
    }

    public Long getUserId() {
        return userId;
    }

    public void setTimeSort(Integer timeSort) {
        this.timeSort = timeSort;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
