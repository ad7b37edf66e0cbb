package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 模型服务请求参数
 */
@Data
@ApiModel(value = "ModelListRequest", description = "模型服务可注册模型列表请求对象")
public class ModelListRequest {


    /**
     * 模型服务url
     */
    @ApiModelProperty(value = "模型服务url")
    @NotNull(message = "模型服务url不能为空")
    private String baseUrl;

    /**
     * 模型服务访问 API key
     */
    @ApiModelProperty(value = "模型服务访问API KEY")
    @NotNull(message = "API KEY 不能为空")
    private String apikey;

}
