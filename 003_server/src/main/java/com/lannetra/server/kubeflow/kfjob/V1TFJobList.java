/*
 * Binds a JSON list of TFJobs with its list metadata. The Lombok getters for items and metadata
 * meet KubernetesListObject, and a missing items key leaves the list null.
 */
package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.List;

import lombok.Data;

/**
 * TFJobList is a list of TFJobs.
 */
@Data
public class V1TFJobList implements KubernetesListObject {
    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("items")
    private List<V1TFJob> items;

    @SerializedName("kind")
    private String kind;

    @SerializedName("metadata")
    private V1ListMeta metadata;
}
