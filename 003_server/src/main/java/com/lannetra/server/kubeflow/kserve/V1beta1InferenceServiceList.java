/*
 * Binds a JSON list of InferenceServices with its list metadata. The Lombok getters for items and
 * metadata meet KubernetesListObject, and items is null rather than empty when the key is absent.
 */
package com.lannetra.server.kubeflow.kserve;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.List;

import lombok.Data;

/**
 * InferenceServiceList is a list of InferenceServices.
 */
@Data
public class V1beta1InferenceServiceList implements KubernetesListObject {
    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("items")
    private List<V1beta1InferenceService> items;

    @SerializedName("kind")
    private String kind;

    @SerializedName("metadata")
    private V1ListMeta metadata;
}
