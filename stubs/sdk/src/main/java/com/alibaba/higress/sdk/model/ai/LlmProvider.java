// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.model.ai;

import java.util.List;
import java.util.Map;

/**
 * An LLM service: its type (e.g. openai), protocol, API tokens and type-specific settings such as
 * openaiCustomUrl.
 */
public class LlmProvider {
    private String name;
    private String type;
    private String protocol;
    private List<String> tokens;
    private Map<String, Object> rawConfigs;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setTokens(List<String> tokens) {
        this.tokens = tokens;
    }

    public Map<String, Object> getRawConfigs() {
        return rawConfigs;
    }

    public void setRawConfigs(Map<String, Object> rawConfigs) {
        this.rawConfigs = rawConfigs;
    }
}
