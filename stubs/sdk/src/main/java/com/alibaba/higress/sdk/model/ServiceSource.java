// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.model;

/**
 * A backend the gateway can route to; type dns resolves the domain.
 */
public class ServiceSource {
    private String name;
    private String type;
    private String domain;
    private Integer port;
    private String protocol;

    public ServiceSource(String name, String type, String domain, Integer port, String protocol) {
        this.name = name;
        this.type = type;
        this.domain = domain;
        this.port = port;
        this.protocol = protocol;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Integer getPort() {
        return port;
    }
}
