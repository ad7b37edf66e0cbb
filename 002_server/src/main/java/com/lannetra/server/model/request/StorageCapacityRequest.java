/*
 * Carries one capacity in GB for a storage expansion; no constraint is declared, so null or
 * non-positive values are stored unchecked.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("扩容请求参数")
public class StorageCapacityRequest {
    @ApiModelProperty("容量(GB)")
    private Integer capacity;

    public Integer getCapacity() {
        return capacity;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }
}
