/*
 * Binds one Katib Experiment to JSON through Gson, with each field tied by @SerializedName to the
 * key of the same name. The Lombok @Data getters for apiVersion, kind and metadata meet the
 * KubernetesObject interface, so generic client code can read them.
 */
package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import lombok.Data;

/**
 * Experiment is the Katib resource that runs Trials to tune the hyperparameters of a training job.
 */
@Data
public class V1beta1Experiment implements KubernetesObject {
    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("kind")
    private String kind;

    @SerializedName("metadata")
    private V1ObjectMeta metadata;

    @SerializedName("spec")
    private V1beta1ExperimentSpec spec;

    @SerializedName("status")
    private V1beta1ExperimentStatus status;

    /**
     * Unlike the void Lombok setter, each fluent setter here stores the argument as given and
     * returns this, so new V1beta1Experiment().apiVersion(a).kind(k).metadata(m).spec(s) builds a
     * whole object in one expression.
     */
    public V1beta1Experiment apiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public V1beta1Experiment kind(String kind) {
        this.kind = kind;
        return this;
    }

    public V1beta1Experiment metadata(V1ObjectMeta metadata) {
        this.metadata = metadata;
        return this;
    }

    public V1beta1Experiment spec(V1beta1ExperimentSpec spec) {
        this.spec = spec;
        return this;
    }
}
