/*
 * Holds the block-storage part of a request, which is a capacity and a path. CreateResourceRequest
 * carries it as its cephStorage field. The getters and setters do no checks, so either value may
 * be null.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 查询列表请求参数
 */
@ApiModel("查询列表请求参数")
public class CephRequest {


    /**
     * 容量
     */
    @ApiModelProperty("容量")
    private Integer capacity;

    /**
     * 路径
     */
    @ApiModelProperty("路径")
    private String path;

    public Integer getCapacity() {
        return capacity;
    }

    public String getPath() {
        return path;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
