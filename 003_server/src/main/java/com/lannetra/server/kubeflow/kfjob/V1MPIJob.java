/*
 * Binds an MPIJob resource to JSON through @SerializedName. The Lombok getters for apiVersion,
 * kind and metadata meet KubernetesObject, and status uses V1JobStatus, the type the TF, MX and
 * PyTorch jobs here share.
 */
package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import lombok.Data;

/**
 * MPIJob is the Kubeflow resource of a distributed MPI training job.
 */
@Data
public class V1MPIJob implements KubernetesObject {
    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("kind")
    private String kind;

    @SerializedName("metadata")
    private V1ObjectMeta metadata;

    @SerializedName("spec")
    private V1MPIJobSpec spec;

    @SerializedName("status")
    private V1JobStatus status;

    /**
     * Each fluent setter assigns the argument as given and returns this, so new
     * V1MPIJob().apiVersion(a).kind(k).metadata(m).spec(s) builds a job in one expression.
     */
    public V1MPIJob apiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public V1MPIJob kind(String kind) {
        this.kind = kind;
        return this;
    }

    public V1MPIJob metadata(V1ObjectMeta metadata) {
        this.metadata = metadata;
        return this;
    }

    public V1MPIJob spec(V1MPIJobSpec spec) {
        this.spec = spec;
        return this;
    }

    public V1MPIJob status(V1JobStatus status) {
        this.status = status;
        return this;
    }
}
