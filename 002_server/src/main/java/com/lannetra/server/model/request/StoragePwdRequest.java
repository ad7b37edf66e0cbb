/*
 * Carries a new storage password; @NotNull rejects a null value under validation, while empty
 * strings and length are not checked by this class.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("修改存储密码请求参数")
public class StoragePwdRequest {
    @ApiModelProperty(value = "密码", required = true)
    @NotNull
    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
