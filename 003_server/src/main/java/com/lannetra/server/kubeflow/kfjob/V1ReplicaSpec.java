/*
 * Binds one replica type of a training job: the pod count, the restart policy, and the pod
 * template from the Kubernetes client models. The fluent setters return this, so a replica spec
 * can be built inline.
 */
package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.openapi.models.V1PodTemplateSpec;

import lombok.Data;

/**
 * ReplicaSpec is the number, restart policy and pod template of one replica type of a job.
 */
@Data
public class V1ReplicaSpec {
    /**
     * replicas is boxed, so null stands for an unset value and is kept apart from an explicit
     * zero.
     */
    @SerializedName("replicas")
    private Integer replicas;

    @SerializedName("restartPolicy")
    private String restartPolicy;

    @SerializedName("template")
    private V1PodTemplateSpec template;

    public V1ReplicaSpec replicas(Integer replicas) {
        this.replicas = replicas;
        return this;
    }

    public V1ReplicaSpec restartPolicy(String restartPolicy) {
        this.restartPolicy = restartPolicy;
        return this;
    }

    public V1ReplicaSpec template(V1PodTemplateSpec template) {
        this.template = template;
        return this;
    }
}
