/*
 * A list response of VirtualServices for the Kubernetes client. Lombok @Data generates the
 * accessors, and getItems, getMetadata, getApiVersion and getKind satisfy the KubernetesListObject
 * interface.
 */
package com.lannetra.server.kubeflow.istio;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.List;

import lombok.Data;

/**
 * VirtualServiceList is a list of VirtualServices.
 */
@Data
public class V1beta1VirtualServiceList implements KubernetesListObject {
    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("items")
    private List<V1beta1VirtualService> items;

    @SerializedName("kind")
    private String kind;

    @SerializedName("metadata")
    private V1ListMeta metadata;
}
