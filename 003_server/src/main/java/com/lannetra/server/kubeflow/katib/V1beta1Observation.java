package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

/**
 * Observation is the metrics collected from a Trial.
 */
@Data
public class V1beta1Observation {
    /**
     * Null rather than empty when the JSON has no metrics key.
     */
    @SerializedName("metrics")
    private List<V1beta1Metric> metrics;
}
