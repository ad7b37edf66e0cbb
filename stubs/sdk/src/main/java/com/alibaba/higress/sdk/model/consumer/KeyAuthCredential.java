// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.model.consumer;

import java.util.List;

/**
 * API keys checked by the key-auth plugin. The source tells where a request carries the key
 * (BEARER: the Authorization header; HEADER or QUERY: the header or query parameter named key).
 */
public class KeyAuthCredential extends Credential {
    private String source;
    private String key;
    private List<String> values;

    public KeyAuthCredential(String source, String key, List<String> values) {
        super("key-auth");
        this.source = source;
        this.key = key;
        this.values = values;
    }

    public List<String> getValues() {
        return values;
    }
}
