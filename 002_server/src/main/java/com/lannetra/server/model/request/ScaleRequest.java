/*
 * Gives the new instance count and package id used when scaling up or down.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

/**
 * @Description 升降配置请求参数
*/
@ApiModel("升降配置请求参数")
public class ScaleRequest {

    @NotNull
    @ApiModelProperty("实例数")
    private Integer instance;

    @NotNull
    @ApiModelProperty("套餐id")
    private Long pack;

    public Integer getInstance() {
        return instance;
    }

    public Long getPack() {
        return pack;
    }

    public void setInstance(Integer instance) {
        this.instance = instance;
    }

    public void setPack(Long pack) {
        this.pack = pack;
    }
}
