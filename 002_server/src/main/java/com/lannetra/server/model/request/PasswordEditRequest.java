/*
 * Request body carrying a new password as plain text.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("修改密码请求参数")
public class PasswordEditRequest {
    /**
     * Unconstrained and held as received, with no hashing in this class.
     */
    @ApiModelProperty("密码")
    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
