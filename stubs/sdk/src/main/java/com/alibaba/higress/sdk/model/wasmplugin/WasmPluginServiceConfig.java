// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.model.wasmplugin;

/**
 * Where the images of the built-in Wasm plugins are pulled from.
 */
public class WasmPluginServiceConfig {
    private String customImageUrlPattern;
    private String imagePullPolicy;

    /**
     * Reads HIGRESS_ADMIN_WASM_PLUGIN_CUSTOM_IMAGE_URL_PATTERN and
     * HIGRESS_ADMIN_WASM_PLUGIN_IMAGE_PULL_POLICY; unset variables stay null.
     */
    public static WasmPluginServiceConfig buildFromEnv() {
        WasmPluginServiceConfig config = new WasmPluginServiceConfig();
        config.customImageUrlPattern = System.getenv("HIGRESS_ADMIN_WASM_PLUGIN_CUSTOM_IMAGE_URL_PATTERN");
        config.imagePullPolicy = System.getenv("HIGRESS_ADMIN_WASM_PLUGIN_IMAGE_PULL_POLICY");
        return config;
    }
}
