// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.service;

import com.alibaba.higress.sdk.config.HigressServiceConfig;
import com.alibaba.higress.sdk.model.ServiceSource;
import com.alibaba.higress.sdk.model.ai.AiRoute;
import com.alibaba.higress.sdk.model.ai.LlmProvider;
import com.alibaba.higress.sdk.model.consumer.Consumer;
import com.alibaba.higress.sdk.model.mcp.McpServer;

import io.kubernetes.client.openapi.apis.CoreV1Api;

import java.io.IOException;

/**
 * The services of one gateway, each keeping its objects in the controller namespace.
 */
public class HigressServiceProvider {
    private final ConfigMapObjectService<Consumer> consumerService;
    private final ConfigMapObjectService<AiRoute> aiRouteService;
    private final ConfigMapObjectService<LlmProvider> llmProviderService;
    private final ConfigMapObjectService<McpServer> mcpServerService;
    private final ConfigMapObjectService<ServiceSource> serviceSourceService;
    private final WasmPluginInstanceService wasmPluginInstanceService;

    /**
     * In this stub every service, plugin instances and service sources included, keeps its objects
     * as JSON in a ConfigMap of the controller namespace, unlike Higress, which keeps plugin
     * instances in WasmPlugin resources and service sources in an McpBridge resource.
     */
    private HigressServiceProvider(CoreV1Api api, String namespace) {
        consumerService = new ConfigMapObjectService<>(api, namespace, "higress-consumers", Consumer.class, Consumer::getName);
        aiRouteService = new ConfigMapObjectService<>(api, namespace, "higress-ai-routes", AiRoute.class, AiRoute::getName);
        llmProviderService = new ConfigMapObjectService<>(api, namespace, "higress-llm-providers", LlmProvider.class, LlmProvider::getName);
        mcpServerService = new ConfigMapObjectService<>(api, namespace, "higress-mcp-servers", McpServer.class, McpServer::getName);
        serviceSourceService = new ConfigMapObjectService<>(api, namespace, "higress-service-sources", ServiceSource.class, ServiceSource::getName);
        wasmPluginInstanceService = new WasmPluginInstanceService(api, namespace);
    }

    public static HigressServiceProvider create(HigressServiceConfig config) throws IOException {
        return new HigressServiceProvider(new CoreV1Api(config.getApiClient()), config.getControllerNamespace());
    }

    public ConfigMapObjectService<Consumer> consumerService() {
        return consumerService;
    }

    public ConfigMapObjectService<AiRoute> aiRouteService() {
        return aiRouteService;
    }

    public ConfigMapObjectService<LlmProvider> llmProviderService() {
        return llmProviderService;
    }

    public ConfigMapObjectService<McpServer> mcpServerService() {
        return mcpServerService;
    }

    public ConfigMapObjectService<ServiceSource> serviceSourceService() {
        return serviceSourceService;
    }

    public WasmPluginInstanceService wasmPluginInstanceService() {
        return wasmPluginInstanceService;
    }
}
