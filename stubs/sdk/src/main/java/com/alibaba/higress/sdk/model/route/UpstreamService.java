// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.model.route;

/**
 * A backend service of a route (name.type of its service source), its port and traffic weight.
 */
public class UpstreamService {
    private String name;
    private Integer port;
    private Integer weight;

    public UpstreamService(String name, Integer port, Integer weight) {
        this.name = name;
        this.port = port;
        this.weight = weight;
    }
}
