/*
 * Input for saving an MCP service. Name and url must be non-blank, and every other field is
 * optional to validation. keyPos and keyName only matter when authType is apikey.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * 创建或编辑MCP服务请求参数；id为空时创建
 */
@Data
@ApiModel("创建或编辑MCP服务请求参数")
public class McpCreateRequest {

    @ApiModelProperty("MCP服务id，编辑时必填")
    private String id;

    @NotBlank(message = "名称不能为空")
    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("描述")
    private String description;

    @NotBlank(message = "MCP url不能为空")
    @ApiModelProperty("MCP url")
    private String url;

    @ApiModelProperty("MCP 类型 sse/streamable")
    private String type;

    @ApiModelProperty("认证类型 basic, bearer, apikey")
    private String authType;

    @ApiModelProperty("当认证类型为apikey时API Key位置 header, query")
    private String keyPos;

    @ApiModelProperty("当认证类型为apikey时API Key参数名称")
    private String keyName;

    /**
     * Holds the secret for whichever authType is chosen, for example the bearer token or the API
     * key value.
     */
    @ApiModelProperty("认证凭证值")
    private String credential;
}
