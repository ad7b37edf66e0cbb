/*
 * Result response that returns one system configuration value as a string, on top of the fields of
 * ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("系统配置")
public class SysConfigResponse extends ResultResponse {
    @ApiModelProperty("配置值")
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
