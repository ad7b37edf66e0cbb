// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.model.consumer;

/**
 * A credential of a consumer; the type names the authentication plugin that checks it.
 */
public abstract class Credential {
    private String type;

    protected Credential(String type) {
        this.type = type;
    }
}
