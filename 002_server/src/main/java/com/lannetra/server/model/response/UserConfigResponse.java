/*
 * Returns the custom registration-page fields as a map from field key to display label, beside the
 * inherited ResultResponse fields.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel(value = "注册配置信息")
public class UserConfigResponse extends ResultResponse{

    @ApiModelProperty(value = "注册页自定义设置项(示例{\"age\":\"年龄\"})")
    private Map<String,String> userConfigName;

    public Map<String,String> getUserConfigName() {
        return userConfigName;
    }

    /**
     * The map is stored by reference, so later changes the caller makes to it show through this
     * response.
     */
    public void setUserConfigName(Map<String,String> userConfigName) {
        this.userConfigName = userConfigName;
    }
}
