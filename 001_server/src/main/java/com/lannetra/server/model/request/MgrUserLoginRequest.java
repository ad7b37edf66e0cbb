/*
 * Username and password body for the administrator login endpoint.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "MgrUserLoginRequest", description = "管理员登录")
@Data
public class MgrUserLoginRequest {
    @ApiModelProperty(value = "用户名", required = true)
    private String username;

    @ApiModelProperty(value = "密码", required = true)
    private String password;
}
