package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.openapi.models.V1Container;

import lombok.Data;

/**
 * CollectorSpec is the kind of metrics collector, or a custom collector container.
 */
@Data
public class V1beta1CollectorSpec {
    /**
     * Uses the container model from the Kubernetes client, so its JSON shape follows that type.
     */
    @SerializedName("customCollector")
    private V1Container customCollector;

    @SerializedName("kind")
    private String kind;
}
