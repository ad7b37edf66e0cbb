package com.lannetra.server.kubeflow.istio;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * Headers are the changes made to the request and response headers.
 */
@Data
public class Headers {
    /**
     * Only request header changes are modelled; response headers are not.
     */
    @SerializedName("request")
    private HeaderOperations request;

    public Headers request(HeaderOperations request) {
        this.request = request;
        return this;
    }
}
