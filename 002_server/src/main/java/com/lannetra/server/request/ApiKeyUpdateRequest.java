/*
 * Body naming an API key by its string id and giving its new description; Lombok generates the
 * accessors.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 更新API密钥请求
 */
@Data
public class ApiKeyUpdateRequest {
    @ApiModelProperty("api密钥ID")
    private String apikeyId;

    @ApiModelProperty("描述")
    private String description;
}
