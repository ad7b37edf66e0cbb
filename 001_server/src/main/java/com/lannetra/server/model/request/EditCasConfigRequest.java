/*
 * Lombok @Data generates the accessors for the two CAS address settings in this edit request body.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class EditCasConfigRequest {

    @ApiModelProperty("cas服务器地址")
    private String casServerUrlPrefix;
    @ApiModelProperty("客户端地址")
    private String casServerName;
}
