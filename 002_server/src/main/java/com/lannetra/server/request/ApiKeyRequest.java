/*
 * Request body for creating an API key; it carries only a description.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 创建API密钥请求
 */
@Data
public class ApiKeyRequest {
    @ApiModelProperty("描述")
    private String description;
}
