// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.model.mcp;

/**
 * The path of an MCP server the gateway forwards to as is, and its transport (sse or streamable).
 */
public class DirectRouteConfig {
    private String path;
    private String transportType;

    public DirectRouteConfig(String path, String transportType) {
        this.path = path;
        this.transportType = transportType;
    }
}
