/*
 * Turns tensorboard on or off, with an optional log directory.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

/**
 * @Description tensorboard 开启或关闭
 **/
@ApiModel("tensorboard 开启或关闭")
public class TensorboardRequest {
    /**
     * Only a null state fails. There is no range check, so a value of 2 passes.
     */
    @NotNull
    @ApiModelProperty("状态0:关闭;1:开启")
    private Integer state;

    /**
     * Optional, so the log directory may be null.
     */
    @ApiModelProperty("tensorboard logDir")
    private String logDir;

    public Integer getState() {
        return state;
    }

    public String getLogDir() {
        return logDir;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }
}
