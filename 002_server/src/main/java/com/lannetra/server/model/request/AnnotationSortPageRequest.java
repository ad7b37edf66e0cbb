/*
 * Adds three filters to the paging fields of PageRequest: a creation-time sort, a status filter
 * and a user filter. All three are nullable boxed values with no defaults, so an absent value
 * stays null.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("标注列表请求参数")
public class AnnotationSortPageRequest extends PageRequest {
    @ApiModelProperty(value = "按创建时间排序0:降序1:升序")
    private Integer timeSort;
    /**
     * Uses the status codes -9, -1, 0 and 1 listed in the note; the field itself accepts any
     * integer.
     */
    @ApiModelProperty(value = "按状态筛选-9:资源不足 -1:创建失败 0:申请中 1:运行中")
    private Integer status;
    @ApiModelProperty(value = "用户筛选")
    private Long userId;

    public Integer getTimeSort() {
        return timeSort;
    }

    public Integer getStatus() {
        return status;
    }

    public Long getUserId() {
        return userId;
    }

    public void setTimeSort(Integer timeSort) {
        this.timeSort = timeSort;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
