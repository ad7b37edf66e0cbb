/*
 * Binds a JSON list of MXJobs and its list metadata. The Lombok getters for items and metadata
 * meet KubernetesListObject, and items is null, not empty, when absent.
 */
package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.List;

import lombok.Data;

/**
 * MXJobList is a list of MXJobs.
 */
@Data
public class V1MXJobList implements KubernetesListObject {
    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("items")
    private List<V1MXJob> items;

    @SerializedName("kind")
    private String kind;

    @SerializedName("metadata")
    private V1ListMeta metadata;
}
