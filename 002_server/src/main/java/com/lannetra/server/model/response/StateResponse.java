package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A state code paired with the team id it belongs to, alongside the ResultResponse fields.
 */
@ApiModel("状态")
public class StateResponse extends ResultResponse {
    @ApiModelProperty("状态")
    private Integer state;

    @ApiModelProperty("团队id")
    private Long depId;

    public Integer getState() {
        return state;
    }

    public Long getDepId() {
        return depId;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }
}
