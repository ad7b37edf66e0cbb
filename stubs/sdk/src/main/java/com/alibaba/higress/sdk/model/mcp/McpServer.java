// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.model.mcp;

import com.alibaba.higress.sdk.model.route.UpstreamService;

import java.util.List;

/**
 * An MCP server published by the gateway at /mcp-servers/{name}; type DIRECT_ROUTE forwards to an
 * existing MCP server.
 */
public class McpServer {
    private String name;
    private String description;
    private String type;
    private List<UpstreamService> services;
    private DirectRouteConfig directRouteConfig;
    private ConsumerAuthInfo consumerAuthInfo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setServices(List<UpstreamService> services) {
        this.services = services;
    }

    public void setDirectRouteConfig(DirectRouteConfig directRouteConfig) {
        this.directRouteConfig = directRouteConfig;
    }

    public ConsumerAuthInfo getConsumerAuthInfo() {
        return consumerAuthInfo;
    }

    public void setConsumerAuthInfo(ConsumerAuthInfo consumerAuthInfo) {
        this.consumerAuthInfo = consumerAuthInfo;
    }
}
