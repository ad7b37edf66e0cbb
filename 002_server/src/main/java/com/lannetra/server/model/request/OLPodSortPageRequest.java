/*
 * Paged request for container events, adding sort order, a time window and a namespace to
 * PageRequest.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("容器事件列表请求参数")
public class OLPodSortPageRequest extends PageRequest {
    /**
     * Boxed, so an omitted order stays null rather than 0; other values are not rejected here.
     */
    @ApiModelProperty("按时间排序0:降序1:升序")
    private Integer timeSort;

    /**
     * Start and end are independent and optional, and nothing here checks that start precedes end.
     */
    @ApiModelProperty("开始时间")
    private Date startTime;

    @ApiModelProperty("结束时间")
    private Date endTime;

    /**
     * Optional; null leaves the namespace unset.
     */
    @ApiModelProperty("命名空间")
    private String namespace;

    public Integer getTimeSort() {
        return timeSort;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setTimeSort(Integer timeSort) {
        this.timeSort = timeSort;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
