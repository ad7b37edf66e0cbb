/*
 * One audit row for an MCP call: the service name, the call time as text, source IP, caller, and
 * the raw request and response contents, all kept as plain strings.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * MCP调用审计记录
 */
@Data
@ApiModel("MCP调用审计记录")
public class McpAuditResponse {

    @ApiModelProperty("MCP名称")
    private String name;

    @ApiModelProperty("调用时间")
    private String time;

    @ApiModelProperty("来源IP")
    private String ip;

    @ApiModelProperty("调用者")
    private String consumer;

    @ApiModelProperty("请求内容")
    private String requestContent;

    @ApiModelProperty("响应内容")
    private String responseContent;
}
