package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * MetricStrategy is the rule (min, max or latest) that extracts the value of a metric.
 */
@Data
public class V1beta1MetricStrategy {
    @SerializedName("name")
    private String name;

    /**
     * Kept as plain text; nothing here limits it to min, max or latest.
     */
    @SerializedName("value")
    private String value;
}
