/*
 * Binds a TFJob resource to JSON through @SerializedName. The Lombok getters for apiVersion, kind
 * and metadata meet KubernetesObject, and status uses the V1JobStatus type shared with the other
 * job kinds in this package.
 */
package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import lombok.Data;

/**
 * TFJob is the Kubeflow resource of a distributed TensorFlow training job.
 */
@Data
public class V1TFJob implements KubernetesObject {
    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("kind")
    private String kind;

    @SerializedName("metadata")
    private V1ObjectMeta metadata;

    @SerializedName("spec")
    private V1TFJobSpec spec;

    @SerializedName("status")
    private V1JobStatus status;

    /**
     * Fluent setters assign the value as given and return this, so new
     * V1TFJob().apiVersion(a).kind(k).spec(s) chains in one expression.
     */
    public V1TFJob apiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public V1TFJob kind(String kind) {
        this.kind = kind;
        return this;
    }

    public V1TFJob metadata(V1ObjectMeta metadata) {
        this.metadata = metadata;
        return this;
    }

    public V1TFJob spec(V1TFJobSpec spec) {
        this.spec = spec;
        return this;
    }

    public V1TFJob status(V1JobStatus status) {
        this.status = status;
        return this;
    }
}
