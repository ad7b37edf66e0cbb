/*
 * Returns the names of configuration items that may serve as a login identifier, as a list added
 * to ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "登录项")
public class IsLoginConfigReaponse extends ResultResponse {
    /**
     * The setter stores the caller's list reference without copying it.
     */
    @ApiModelProperty(value = "可作为登录项的信息")
    private List<String> isLoginConfigName;

    public List<String> getIsLoginConfigName() {
        return isLoginConfigName;
    }

    public void setIsLoginConfigName(List<String> isLoginConfigName) {
        this.isLoginConfigName = isLoginConfigName;
    }
}
