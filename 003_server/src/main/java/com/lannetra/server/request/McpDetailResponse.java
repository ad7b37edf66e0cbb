/*
 * Detailed view of one MCP service: its stored settings, its enabled or disabled status, the name
 * and address under which the gateway exposes it, a management access key, request statistics for
 * the last day and the result of a tools/list call.
 */
package com.lannetra.server.request;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * MCP服务详情
 */
@Data
@ApiModel("MCP服务详情")
public class McpDetailResponse {

    private String id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("描述")
    private String description;

    @ApiModelProperty("MCP url")
    private String url;

    @ApiModelProperty("MCP 类型 sse/streamable")
    private String type;

    @ApiModelProperty("认证类型 basic, bearer, apikey")
    private String authType;

    @ApiModelProperty("API Key位置 header, query")
    private String keyPos;

    @ApiModelProperty("API Key参数名称")
    private String keyName;

    @ApiModelProperty("状态,0-启用,1-禁用")
    private Integer status;

    @ApiModelProperty("创建时间")
    private Date createTime;

    @ApiModelProperty("MCP名称")
    private String mcpName;

    @ApiModelProperty("网关上的MCP访问地址")
    private String mcpUrl;

    @ApiModelProperty("访问密钥(管理端)")
    private String apiKey;

    /**
     * The request counts and the average time are carried as strings, so they must be parsed
     * before any arithmetic on them.
     */
    @ApiModelProperty("近1天请求总数")
    private String rqTotal;

    @ApiModelProperty("近1天成功请求数")
    private String rqSuccessTotal;

    @ApiModelProperty("近1天平均耗时")
    private String rqTimeAvg;

    /**
     * Keeps the tools/list reply as a raw fastjson object, so its inner structure is not fixed by
     * this class.
     */
    @ApiModelProperty("工具列表(tools/list结果)")
    private JSONObject tools;
}
