/*
 * Filters and sorts the storage list. On top of the members inherited from PageRequest, it adds a
 * time sort flag, status, owner, visibility, a notebook project id and a scene code that tells
 * which list the call serves.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @Description 存储列表请求参数
*/
@ApiModel("存储列表请求参数")
public class StorageSortPageRequest extends PageRequest {

    /**
     * All six fields here are optional and may be null. None carries a range check, so any Integer
     * value passes.
     */
    @ApiModelProperty("按创建时间排序0:降序1:升序")
    private Integer timeSort;

    /**
     * The listed codes include negative values, so a negative status is a real filter, not a
     * marker for "unset".
     */
    @ApiModelProperty("按状态筛选 -9:资源不足 -1：申请失败 0：申请中 1：正常")
    private Integer status;

    @ApiModelProperty("用户筛选")
    private Long userId;

    @ApiModelProperty("是否公开0:私有 1:公开")
    private Integer exposed;

    @ApiModelProperty("notebook项目id")
    private Long projectId;

    /**
     * The same request type serves two lists, told apart by this value. An unlisted value is not
     * rejected here.
     */
    @ApiModelProperty("接口使用场景 0 存储列表；1 mlab数据集列表")
    private Integer scene;

    public Integer getTimeSort() {
        return timeSort;
    }

    public Integer getStatus() {
        return status;
    }

    public Long getUserId() {
        return userId;
    }

    public Integer getExposed() {
        return exposed;
    }

    public Long getProjectId() {
        return projectId;
    }

    public Integer getScene() {
        return scene;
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

    public void setExposed(Integer exposed) {
        this.exposed = exposed;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setScene(Integer scene) {
        this.scene = scene;
    }
}
