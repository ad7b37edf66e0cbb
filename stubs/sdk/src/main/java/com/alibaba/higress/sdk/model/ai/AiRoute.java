// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.model.ai;

import com.alibaba.higress.sdk.model.RouteAuthConfig;
import com.alibaba.higress.sdk.model.route.RoutePredicate;

import java.util.List;

/**
 * A route of LLM calls: the path it matches, the providers it sends to and who may call it.
 */
public class AiRoute {
    private String name;
    private RoutePredicate pathPredicate;
    private List<AiUpstream> upstreams;
    private RouteAuthConfig authConfig;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RoutePredicate getPathPredicate() {
        return pathPredicate;
    }

    public void setPathPredicate(RoutePredicate pathPredicate) {
        this.pathPredicate = pathPredicate;
    }

    public List<AiUpstream> getUpstreams() {
        return upstreams;
    }

    public void setUpstreams(List<AiUpstream> upstreams) {
        this.upstreams = upstreams;
    }

    public RouteAuthConfig getAuthConfig() {
        return authConfig;
    }

    public void setAuthConfig(RouteAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
