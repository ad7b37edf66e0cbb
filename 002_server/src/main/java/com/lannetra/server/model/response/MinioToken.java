/*
 * Returns a single MinIO token string alongside whatever ResultResponse holds, through one get/set
 * pair with swagger labels.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("minio token")
public class MinioToken extends ResultResponse {
    @ApiModelProperty("token")
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
