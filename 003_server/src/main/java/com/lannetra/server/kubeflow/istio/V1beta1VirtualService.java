/*
 * A VirtualService object for the Kubernetes client. Lombok generates getters, setters, a builder
 * and both constructors, and the getters for apiVersion, kind and metadata satisfy
 * KubernetesObject. The all-args constructor is what the builder calls once a no-args constructor
 * is also declared.
 */
package com.lannetra.server.kubeflow.istio;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * VirtualService is the Istio resource that routes traffic to services.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class V1beta1VirtualService implements KubernetesObject {
    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("kind")
    private String kind;

    @SerializedName("metadata")
    private V1ObjectMeta metadata;

    @SerializedName("spec")
    private V1beta1VirtualServiceSpec spec;
}
