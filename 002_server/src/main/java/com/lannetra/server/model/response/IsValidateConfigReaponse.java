/*
 * Returns the names of configuration items that have a verification code enabled, as a list added
 * to ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "开启验证码的配置名称")
public class IsValidateConfigReaponse extends ResultResponse {
    /**
     * The setter keeps the caller's list reference, so later changes to that list show up here.
     */
    @ApiModelProperty(value = "开启验证码的信息")
    private List<String> isValidateConfigName;

    public List<String> getIsValidateConfigName() {
        return isValidateConfigName;
    }

    public void setIsValidateConfigName(List<String> isValidateConfigName) {
        this.isValidateConfigName = isValidateConfigName;
    }
}
