/*
 * Binds a KServe InferenceService to JSON through @SerializedName, and holds only apiVersion,
 * kind, metadata and spec. The Lombok getters for the first three meet KubernetesObject.
 */
package com.lannetra.server.kubeflow.kserve;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import lombok.Data;

/**
 * InferenceService is the KServe resource that serves a model.
 */
@Data
public class V1beta1InferenceService implements KubernetesObject {
    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("kind")
    private String kind;

    @SerializedName("metadata")
    private V1ObjectMeta metadata;

    @SerializedName("spec")
    private V1beta1InferenceServiceSpec spec;

    /**
     * Each fluent setter stores the argument as given and returns this, so new
     * V1beta1InferenceService().apiVersion(a).kind(k).metadata(m).spec(s) builds a service in one
     * expression.
     */
    public V1beta1InferenceService apiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public V1beta1InferenceService kind(String kind) {
        this.kind = kind;
        return this;
    }

    public V1beta1InferenceService metadata(V1ObjectMeta metadata) {
        this.metadata = metadata;
        return this;
    }

    public V1beta1InferenceService spec(V1beta1InferenceServiceSpec spec) {
        this.spec = spec;
        return this;
    }
}
