/*
 * Paged request for job lists, adding status, user, train type, type and creation-time order to
 * PageRequest.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("列表请求参数")
public class RJSortPageRequest extends PageRequest {
    /**
     * Every filter is boxed, so an omitted one stays null rather than 0.
     */
    @ApiModelProperty("按状态筛选")
    private Integer status;

    @ApiModelProperty("用户筛选")
    private Long userId;

    /**
     * Values other than 0 and 1 are not rejected here.
     */
    @ApiModelProperty("0单机;1分布式")
    private Integer trainType;

    /**
     * Unlabelled integer with no constraint.
     */
    @ApiModelProperty("类型")
    private Integer type;

    /**
     * Boxed; an omitted order stays null.
     */
    @ApiModelProperty("按创建时间排序0:降序1:升序")
    private Integer timeSort;

    public Integer getStatus() {
        return status;
    }

    public Long getUserId() {
        return userId;
    }

    public Integer getTrainType() {
        return trainType;
    }

    public Integer getType() {
        return type;
    }

    public Integer getTimeSort() {
        return timeSort;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setTrainType(Integer trainType) {
        this.trainType = trainType;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setTimeSort(Integer timeSort) {
        this.timeSort = timeSort;
    }
}
