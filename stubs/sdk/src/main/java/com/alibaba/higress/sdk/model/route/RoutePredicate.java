// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.model.route;

/**
 * How a route matches a request path: matchType EQUAL, PRE (prefix) or REGULAR.
 */
public class RoutePredicate {
    private String matchType;
    private String matchValue;

    public RoutePredicate(String matchType, String matchValue) {
        this.matchType = matchType;
        this.matchValue = matchValue;
    }

    public String getMatchValue() {
        return matchValue;
    }
}
