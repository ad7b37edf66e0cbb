/*
 * Binds a JSON list of Suggestions with its list metadata. The Lombok getters for items and
 * metadata meet KubernetesListObject, and an absent items key leaves the list null.
 */
package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.List;

import lombok.Data;

/**
 * SuggestionList is a list of Suggestions.
 */
@Data
public class V1beta1SuggestionList implements KubernetesListObject {
    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("items")
    private List<V1beta1Suggestion> items;

    @SerializedName("kind")
    private String kind;

    @SerializedName("metadata")
    private V1ListMeta metadata;
}
