package com.lannetra.server.kubeflow.istio;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * HTTPRouteDestination is a destination of a route, its share of the traffic and the header changes.
 */
@Data
public class HTTPRouteDestination {
    @SerializedName("destination")
    private Destination destination;

    @SerializedName("headers")
    private Headers headers;

    @SerializedName("weight")
    private Integer weight;

    public HTTPRouteDestination destination(Destination destination) {
        this.destination = destination;
        return this;
    }

    public HTTPRouteDestination headers(Headers headers) {
        this.headers = headers;
        return this;
    }

    public HTTPRouteDestination weight(Integer weight) {
        this.weight = weight;
        return this;
    }
}
