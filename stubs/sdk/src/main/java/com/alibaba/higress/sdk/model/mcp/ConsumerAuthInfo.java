// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.model.mcp;

import java.util.List;

/**
 * When enabled, only the allowed consumers may call the MCP server (type: the auth plugin, e.g.
 * key-auth).
 */
public class ConsumerAuthInfo {
    private String type;
    private Boolean enable;
    private List<String> allowedConsumers;

    public ConsumerAuthInfo(String type, Boolean enable, List<String> allowedConsumers) {
        this.type = type;
        this.enable = enable;
        this.allowedConsumers = allowedConsumers;
    }

    public Boolean getEnable() {
        return enable;
    }

    public List<String> getAllowedConsumers() {
        return allowedConsumers;
    }
}
