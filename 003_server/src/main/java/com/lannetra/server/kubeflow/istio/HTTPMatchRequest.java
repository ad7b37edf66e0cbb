package com.lannetra.server.kubeflow.istio;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * HTTPMatchRequest is a condition a request must meet for a route to apply.
 */
@Data
public class HTTPMatchRequest {
    @SerializedName("uri")
    private StringMatch uri;

    public HTTPMatchRequest uri(StringMatch uri) {
        this.uri = uri;
        return this;
    }
}
