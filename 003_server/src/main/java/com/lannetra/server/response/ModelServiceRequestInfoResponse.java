/*
 * Gives what a caller needs to reach a model service: its request URL, model name and access key.
 */
package com.lannetra.server.response;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 模型服务调用信息
 */
@Data
public class ModelServiceRequestInfoResponse {

    @ApiModelProperty("请求地址")
    private String url;

    @ApiModelProperty("模型名称")
    private String model;

    @ApiModelProperty("访问密钥")
    private String apiKey;
}
