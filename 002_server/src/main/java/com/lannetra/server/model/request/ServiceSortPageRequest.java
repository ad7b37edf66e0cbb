/*
 * Adds a run-status filter, a creation-time sort flag and a user filter to the members inherited
 * from PageRequest, for the service list.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @Description 服务列表请求参数
*/
@ApiModel("服务列表请求参数")
public class ServiceSortPageRequest extends PageRequest {

    /**
     * Each of the three fields is optional and may be null. None has a range check, so any Integer
     * status passes.
     */
    @ApiModelProperty("按服务运行状态筛选")
    private Integer status;

    @ApiModelProperty("按创建时间排序0:降序1:升序")
    private Integer timeSort;

    @ApiModelProperty("用户筛选")
    private Long userId;

    public Integer getStatus() {
        return status;
    }

    public Integer getTimeSort() {
        return timeSort;
    }

    public Long getUserId() {
        return userId;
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
}
