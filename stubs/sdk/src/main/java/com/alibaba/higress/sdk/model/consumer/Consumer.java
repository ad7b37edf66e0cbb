// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.model.consumer;

import java.util.List;

/**
 * A caller of the gateway, known by its credentials.
 */
public class Consumer {
    private String name;
    private List<Credential> credentials;

    public Consumer(String name, List<Credential> credentials) {
        this.name = name;
        this.credentials = credentials;
    }

    public String getName() {
        return name;
    }

    public List<Credential> getCredentials() {
        return credentials;
    }
}
