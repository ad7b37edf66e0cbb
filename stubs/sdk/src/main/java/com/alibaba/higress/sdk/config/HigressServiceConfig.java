// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.config;

import com.alibaba.higress.sdk.model.wasmplugin.WasmPluginServiceConfig;

import io.kubernetes.client.openapi.ApiClient;

/**
 * Where the gateway keeps its objects: the Kubernetes API client and the namespace of the Higress
 * controller, plus the controller service address.
 */
public class HigressServiceConfig {
    private final ApiClient apiClient;
    private final String controllerNamespace;
    /**
     * In this stub the controller service name, host and port and the Wasm plugin settings are
     * only stored and never read, as no getter returns them; just the API client and the namespace
     * reach HigressServiceProvider.create.
     */
    private final String controllerServiceName;
    private final String controllerServiceHost;
    private final Integer controllerServicePort;
    private final WasmPluginServiceConfig wasmPluginServiceConfig;

    private HigressServiceConfig(Builder builder) {
        this.apiClient = builder.apiClient;
        this.controllerNamespace = builder.controllerNamespace;
        this.controllerServiceName = builder.controllerServiceName;
        this.controllerServiceHost = builder.controllerServiceHost;
        this.controllerServicePort = builder.controllerServicePort;
        this.wasmPluginServiceConfig = builder.wasmPluginServiceConfig;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public String getControllerNamespace() {
        return controllerNamespace;
    }

    public static class Builder {
        private ApiClient apiClient;
        private String controllerNamespace;
        private String controllerServiceName;
        private String controllerServiceHost;
        private Integer controllerServicePort;
        private WasmPluginServiceConfig wasmPluginServiceConfig;

        public Builder withApiClient(ApiClient apiClient) {
            this.apiClient = apiClient;
            return this;
        }

        public Builder withControllerNamespace(String controllerNamespace) {
            this.controllerNamespace = controllerNamespace;
            return this;
        }

        public Builder withControllerServiceName(String controllerServiceName) {
            this.controllerServiceName = controllerServiceName;
            return this;
        }

        public Builder withControllerServiceHost(String controllerServiceHost) {
            this.controllerServiceHost = controllerServiceHost;
            return this;
        }

        public Builder withControllerServicePort(Integer controllerServicePort) {
            this.controllerServicePort = controllerServicePort;
            return this;
        }

        public Builder withWasmPluginServiceConfig(WasmPluginServiceConfig wasmPluginServiceConfig) {
            this.wasmPluginServiceConfig = wasmPluginServiceConfig;
            return this;
        }

        public HigressServiceConfig build() {
            return new HigressServiceConfig(this);
        }
    }
}
