package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

/**
 * FilterSpec holds the regular expressions that pick the metrics out of the logs.
 */
@Data
public class V1beta1FilterSpec {
    /**
     * Each entry is a regular expression kept as an uncompiled string.
     */
    @SerializedName("metricsFormat")
    private List<String> metricsFormat;
}
