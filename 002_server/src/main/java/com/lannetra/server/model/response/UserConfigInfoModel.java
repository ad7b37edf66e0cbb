/*
 * Holds one user configuration entry: the key a client sends back when changing it, its display
 * name and its current value.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "用户信息")
public class UserConfigInfoModel {

    /**
     * This key, not the display name, is what a modify request must pass to identify the entry.
     */
    @ApiModelProperty(value = "配置项（修改传参）")
    private String config;

    /**
     * The display name may be in Chinese or English.
     */
    @ApiModelProperty(value = "配置项名称(中英文)")
    private String name;

    @ApiModelProperty(value = "配置值")
    private String value;


    public String getConfig() {
        return config;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
