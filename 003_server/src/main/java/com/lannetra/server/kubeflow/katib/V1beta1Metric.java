package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * Metric is the observed values of one metric.
 */
@Data
public class V1beta1Metric {
    /**
     * Values are strings, so as text "10" sorts before "9".
     */
    @SerializedName("latest")
    private String latest;

    @SerializedName("max")
    private String max;

    @SerializedName("min")
    private String min;

    @SerializedName("name")
    private String name;
}
