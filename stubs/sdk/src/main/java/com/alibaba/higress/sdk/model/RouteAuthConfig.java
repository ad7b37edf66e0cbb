// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.model;

import java.util.List;

/**
 * When enabled, only the allowed consumers may call the route.
 */
public class RouteAuthConfig {
    private Boolean enabled;
    private List<String> allowedConsumers;

    public static Builder builder() {
        return new Builder();
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public List<String> getAllowedConsumers() {
        return allowedConsumers;
    }

    public static class Builder {
        private final RouteAuthConfig config = new RouteAuthConfig();

        public Builder enabled(Boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        public Builder allowedConsumers(List<String> allowedConsumers) {
            config.allowedConsumers = allowedConsumers;
            return this;
        }

        public RouteAuthConfig build() {
            return config;
        }
    }
}
