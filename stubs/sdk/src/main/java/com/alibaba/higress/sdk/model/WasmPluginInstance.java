// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.model;

import java.util.Map;

/**
 * The configuration of a Wasm plugin for one scope (GLOBAL, DOMAIN, ROUTE or SERVICE) and target.
 */
public class WasmPluginInstance {
    private String pluginName;
    private String scope;
    private String target;
    private Boolean enabled;
    private Map<String, Object> configurations;

    public WasmPluginInstance(String pluginName, String scope, String target, Boolean enabled, Map<String, Object> configurations) {
        this.pluginName = pluginName;
        this.scope = scope;
        this.target = target;
        this.enabled = enabled;
        this.configurations = configurations;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getScope() {
        return scope;
    }

    public String getTarget() {
        return target;
    }
}
