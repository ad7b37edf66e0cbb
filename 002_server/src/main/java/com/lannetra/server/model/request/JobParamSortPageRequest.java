/*
 * Extends PageRequest with the sort and filters for the training job parameter list: creation-time
 * order, a user filter and a framework filter.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "任务参数列表筛选")
public class JobParamSortPageRequest extends PageRequest{

    /**
     * 0 sorts descending and 1 ascending by creation time.
     */
    @ApiModelProperty("按创建时间排序0:降序1:升序")
    private Integer timeSort;

    @ApiModelProperty("用户筛选")
    private Long userId;

    /**
     * The framework filter is given as an image string, not as an id.
     */
    @ApiModelProperty("框架筛选")
    private String image;

    public Integer getTimeSort() {
        return timeSort;
    }

    public Long getUserId() {
        return userId;
    }

    public String getImage() {
        return image;
    }

    public void setTimeSort(Integer timeSort) {
        this.timeSort = timeSort;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
