package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import lombok.Data;

/**
 * Suggestion is the Katib resource that produces the parameter assignments of the Trials.
 */
@Data
public class V1beta1Suggestion implements KubernetesObject {
    /**
     * Only these four keys are mapped; Gson skips unmapped JSON keys, so reading and rewriting
     * drops them.
     */
    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("kind")
    private String kind;

    @SerializedName("metadata")
    private V1ObjectMeta metadata;

    @SerializedName("spec")
    private V1beta1SuggestionSpec spec;
}
