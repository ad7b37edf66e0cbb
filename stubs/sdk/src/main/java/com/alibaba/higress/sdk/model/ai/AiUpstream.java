// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.model.ai;

/**
 * An LLM provider an AI route sends requests to, with its share of the traffic.
 */
public class AiUpstream {
    private String provider;
    private Integer weight;

    public AiUpstream(String provider, Integer weight) {
        this.provider = provider;
        this.weight = weight;
    }

    public String getProvider() {
        return provider;
    }
}
