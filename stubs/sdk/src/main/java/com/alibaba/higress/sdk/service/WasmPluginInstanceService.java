// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.service;

import com.alibaba.higress.sdk.model.WasmPluginInstance;

import io.kubernetes.client.openapi.apis.CoreV1Api;

/**
 * The plugin instances, one per plugin, scope and target.
 */
public class WasmPluginInstanceService extends ConfigMapObjectService<WasmPluginInstance> {
    WasmPluginInstanceService(CoreV1Api api, String namespace) {
        super(api, namespace, "higress-wasm-plugin-instances", WasmPluginInstance.class,
                i -> name(i.getScope(), i.getTarget(), i.getPluginName()));
    }

    private static String name(String scope, String target, String pluginName) {
        return pluginName + "." + scope + "." + target;
    }

    public void delete(String scope, String target, String pluginName) {
        delete(name(scope, target, pluginName));
    }
}
