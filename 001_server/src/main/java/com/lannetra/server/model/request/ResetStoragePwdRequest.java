/*
 * Carries the new password for a storage reset.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "ResetStoragePwdRequest", description = "重置存储密码")
@Data
public class ResetStoragePwdRequest {
    @ApiModelProperty(value = "密码", required = true)
    private String password;
}
