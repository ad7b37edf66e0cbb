/*
 * Carries the query for one environment's snapshot list. It adds a required environment id and an
 * optional creation-time sort flag to the members it inherits from PageRequest.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

/**
 * @Description 环境快照列表请求参数
*/
@ApiModel("环境快照列表请求参数")
public class ResourceSnapPageRequest extends PageRequest {

    @ApiModelProperty(value = "环境id", required = true)
    @NotNull
    private Long resourceId;

    /**
     * An Integer rather than an int, so an omitted flag stays null and can be told apart from 0.
     */
    @ApiModelProperty("按创建时间排序0:降序1:升序")
    private Integer timeSort;

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public Integer getTimeSort() {
        return timeSort;
    }

    public void setTimeSort(Integer timeSort) {
        this.timeSort = timeSort;
    }
}
