/*
 * Binds the source the metrics are read from: a file path, a log filter or a Kubernetes HTTP GET
 * action. Each one is null when its key is absent.
 */
package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.openapi.models.V1HTTPGetAction;

import lombok.Data;

/**
 * SourceSpec is the source the metrics are read from.
 */
@Data
public class V1beta1SourceSpec {
    @SerializedName("fileSystemPath")
    private V1beta1FileSystemPath fileSystemPath;

    @SerializedName("filter")
    private V1beta1FilterSpec filter;

    @SerializedName("httpGet")
    private V1HTTPGetAction httpGet;
}
