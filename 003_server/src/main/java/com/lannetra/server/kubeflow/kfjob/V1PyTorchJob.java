/*
 * Binds a PyTorchJob resource to JSON through @SerializedName keys. The Lombok getters for
 * apiVersion, kind and metadata meet KubernetesObject, and status is the V1JobStatus shared with
 * the MPI, MX and TF jobs here.
 */
package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import lombok.Data;

/**
 * PyTorchJob is the Kubeflow resource of a distributed PyTorch training job.
 */
@Data
public class V1PyTorchJob implements KubernetesObject {
    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("kind")
    private String kind;

    @SerializedName("metadata")
    private V1ObjectMeta metadata;

    @SerializedName("spec")
    private V1PyTorchJobSpec spec;

    @SerializedName("status")
    private V1JobStatus status;

    /**
     * Each fluent setter stores the argument without copying and returns this, so new
     * V1PyTorchJob().apiVersion(a).kind(k).metadata(m).spec(s) builds a job inline.
     */
    public V1PyTorchJob apiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public V1PyTorchJob kind(String kind) {
        this.kind = kind;
        return this;
    }

    public V1PyTorchJob metadata(V1ObjectMeta metadata) {
        this.metadata = metadata;
        return this;
    }

    public V1PyTorchJob spec(V1PyTorchJobSpec spec) {
        this.spec = spec;
        return this;
    }

    public V1PyTorchJob status(V1JobStatus status) {
        this.status = status;
        return this;
    }
}
