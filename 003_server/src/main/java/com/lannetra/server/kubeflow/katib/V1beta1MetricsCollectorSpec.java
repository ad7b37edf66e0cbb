package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * MetricsCollectorSpec describes where and how the metrics of a Trial are collected.
 */
@Data
public class V1beta1MetricsCollectorSpec {
    /**
     * Either field may be null when its key is absent.
     */
    @SerializedName("collector")
    private V1beta1CollectorSpec collector;

    @SerializedName("source")
    private V1beta1SourceSpec source;
}
