/*
 * Paged request for audit records, adding sort order, user, resource type and a time window to
 * PageRequest.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("安全审计列表请求参数")
public class OLSortPageRequest extends PageRequest {
    /**
     * Boxed, so an omitted order stays null rather than 0; values other than 0 and 1 are not
     * rejected here.
     */
    @ApiModelProperty("按时间排序0:降序1:升序")
    private Integer timeSort;

    /**
     * Optional; null leaves the user filter unset.
     */
    @ApiModelProperty("用户筛选")
    private Long userId;

    /**
     * Boxed and unchecked, so any integer or null passes.
     */
    @ApiModelProperty("资源类型")
    private Integer resourceType;

    /**
     * Both bounds are optional, with no check that start precedes end.
     */
    @ApiModelProperty("开始时间")
    private Date startTime;

    @ApiModelProperty("结束时间")
    private Date endTime;

    public Integer getTimeSort() {
        return timeSort;
    }

    public Long getUserId() {
        return userId;
    }

    public Integer getResourceType() {
        return resourceType;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setTimeSort(Integer timeSort) {
        this.timeSort = timeSort;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setResourceType(Integer resourceType) {
        this.resourceType = resourceType;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
