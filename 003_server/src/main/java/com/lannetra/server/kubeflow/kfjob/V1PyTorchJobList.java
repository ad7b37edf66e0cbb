/*
 * Binds a JSON list of PyTorchJobs with its list metadata. The Lombok getters for items and
 * metadata meet KubernetesListObject, and items stays null when the key is missing.
 */
package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.List;

import lombok.Data;

/**
 * PyTorchJobList is a list of PyTorchJobs.
 */
@Data
public class V1PyTorchJobList implements KubernetesListObject {
    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("items")
    private List<V1PyTorchJob> items;

    @SerializedName("kind")
    private String kind;

    @SerializedName("metadata")
    private V1ListMeta metadata;
}
