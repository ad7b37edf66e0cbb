/*
 * Binds the model server pod of a predictor: containers, init containers, pull secrets, volumes,
 * node selector, service account, minimum replicas and timeout. The list fields start null and are
 * created only by the add...Item methods, so a spec filled just through the other setters may
 * still have null lists. The other fluent setters assign the value as given and return this for
 * chaining.
 */
package com.lannetra.server.kubeflow.kserve;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1LocalObjectReference;
import io.kubernetes.client.openapi.models.V1Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * PredictorSpec is the pod of the model server with its scaling and timeout settings.
 */
@Data
public class V1beta1PredictorSpec {
    @SerializedName("containers")
    private List<V1Container> containers;

    @SerializedName("imagePullSecrets")
    private List<V1LocalObjectReference> imagePullSecrets;

    @SerializedName("initContainers")
    private List<V1Container> initContainers;

    @SerializedName("minReplicas")
    private Integer minReplicas;

    @SerializedName("nodeSelector")
    private Map<String, String> nodeSelector;

    @SerializedName("serviceAccountName")
    private String serviceAccountName;

    /**
     * timeout is a boxed Long, so it stays null rather than 0 when unset.
     */
    @SerializedName("timeout")
    private Long timeout;

    @SerializedName("volumes")
    private List<V1Volume> volumes;

    /**
     * The ArrayList is created on the first add, so new
     * V1beta1PredictorSpec().addContainersItem(a).addContainersItem(b) gives [a, b], and adding
     * the same item twice keeps both entries. If setContainers was given an unmodifiable list, add
     * throws UnsupportedOperationException.
     */
    public V1beta1PredictorSpec addContainersItem(V1Container item) {
        if (null == containers) {
            containers = new ArrayList<>();
        }
        containers.add(item);
        return this;
    }

    /**
     * Follows the same lazy pattern: the first call creates the list and each later call appends,
     * with no check for duplicate secret references.
     */
    public V1beta1PredictorSpec addImagePullSecretsItem(V1LocalObjectReference item) {
        if (null == imagePullSecrets) {
            imagePullSecrets = new ArrayList<>();
        }
        imagePullSecrets.add(item);
        return this;
    }

    public V1beta1PredictorSpec addInitContainersItem(V1Container item) {
        if (null == initContainers) {
            initContainers = new ArrayList<>();
        }
        initContainers.add(item);
        return this;
    }

    public V1beta1PredictorSpec minReplicas(Integer minReplicas) {
        this.minReplicas = minReplicas;
        return this;
    }

    /**
     * Stores the caller's map itself, so later changes to that map appear in this spec, and
     * passing null clears any selector set before.
     */
    public V1beta1PredictorSpec nodeSelector(Map<String, String> nodeSelector) {
        this.nodeSelector = nodeSelector;
        return this;
    }

    public V1beta1PredictorSpec serviceAccountName(String serviceAccountName) {
        this.serviceAccountName = serviceAccountName;
        return this;
    }

    public V1beta1PredictorSpec timeout(Long timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Creates the volume list on the first call and appends in call order, so the volumes keep the
     * order in which they were added.
     */
    public V1beta1PredictorSpec addVolumesItem(V1Volume item) {
        if (null == volumes) {
            volumes = new ArrayList<>();
        }
        volumes.add(item);
        return this;
    }
}
