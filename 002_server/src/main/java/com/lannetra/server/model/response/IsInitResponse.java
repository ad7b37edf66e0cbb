/*
 * Tells the client whether the system has been initialized, as one primitive boolean added to
 * ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "是否已初始化")
public class IsInitResponse extends ResultResponse {

    /**
     * Primitive boolean, so it defaults to false when never set.
     */
    @ApiModelProperty(value = "是否已初始化(false：未初始化；true：已初始化)")
    private boolean init;

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }
}
