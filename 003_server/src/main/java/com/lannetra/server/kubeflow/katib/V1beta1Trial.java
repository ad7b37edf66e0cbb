package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import lombok.Data;

/**
 * Trial is one run of the training job with one set of parameter assignments.
 */
@Data
public class V1beta1Trial implements KubernetesObject {
    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("kind")
    private String kind;

    @SerializedName("metadata")
    private V1ObjectMeta metadata;

    @SerializedName("spec")
    private V1beta1TrialSpec spec;

    @SerializedName("status")
    private V1beta1TrialStatus status;
}
