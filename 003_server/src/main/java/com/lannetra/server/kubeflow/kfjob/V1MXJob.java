/*
 * Binds an MXJob resource to JSON keys through @SerializedName. Lombok getters for apiVersion,
 * kind and metadata meet KubernetesObject, and status shares the V1JobStatus type with the other
 * job kinds here.
 */
package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import lombok.Data;

/**
 * MXJob is the Kubeflow resource of a distributed MXNet training job.
 */
@Data
public class V1MXJob implements KubernetesObject {
    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("kind")
    private String kind;

    @SerializedName("metadata")
    private V1ObjectMeta metadata;

    @SerializedName("spec")
    private V1MXJobSpec spec;

    @SerializedName("status")
    private V1JobStatus status;

    /**
     * Fluent setters store the reference as passed and return this, so calls chain, as in new
     * V1MXJob().kind(k).spec(s).status(st).
     */
    public V1MXJob apiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public V1MXJob kind(String kind) {
        this.kind = kind;
        return this;
    }

    public V1MXJob metadata(V1ObjectMeta metadata) {
        this.metadata = metadata;
        return this;
    }

    public V1MXJob spec(V1MXJobSpec spec) {
        this.spec = spec;
        return this;
    }

    public V1MXJob status(V1JobStatus status) {
        this.status = status;
        return this;
    }
}
