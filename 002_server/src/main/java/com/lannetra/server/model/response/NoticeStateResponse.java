/*
 * Returns one Integer notice-state code alongside whatever ResultResponse holds. The values that
 * code can take are not defined here.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("通知状态")
public class NoticeStateResponse extends ResultResponse {
    @ApiModelProperty("状态")
    private Integer state;

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
