/*
 * Adds one nullable status code to ResultResponse, read and written through a plain getter and
 * setter.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("状态")
public class ResourceStatusResponse extends ResultResponse {
    @ApiModelProperty("状态")
    private Integer status;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
