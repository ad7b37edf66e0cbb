/*
 * Answers whether a task still exists, alongside the ResultResponse fields.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("任务是否已删除")
public class ResourceExistResponse extends ResultResponse {

    /**
     * A primitive boolean defaults to false, so a response whose flag was never set reads as
     * deleted.
     */
    @ApiModelProperty("是否存在(false：已删除；true：存在，未删除)")
    private boolean exist;

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }
}
