/*
 * Adds an assignable image-repository capacity and its scope label to ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Harbor 容量Model
 */
@ApiModel(value = "镜像仓库可分配容量")
public class HarborStorageSetCapacityResponse extends ResultResponse {

    /**
     * A value of -1 means unlimited, so callers must check for it before comparing or summing
     * capacities.
     */
    @ApiModelProperty(value = "镜像仓库可分配容量，-1不限")
    private Integer capacity;

    @ApiModelProperty(value = "组织/部门")
    private String type;

    public Integer getCapacity() {
        return capacity;
    }

    public String getType() {
        return type;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public void setType(String type) {
        this.type = type;
    }
}
