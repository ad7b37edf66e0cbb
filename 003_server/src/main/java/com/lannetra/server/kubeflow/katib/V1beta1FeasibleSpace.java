package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

/**
 * FeasibleSpace is the range or list of values a parameter takes.
 */
@Data
public class V1beta1FeasibleSpace {
    @SerializedName("distribution")
    private String distribution;

    @SerializedName("list")
    private List<String> list;

    /**
     * Bounds and step are strings, so no numeric range check happens here; min may exceed max.
     */
    @SerializedName("max")
    private String max;

    @SerializedName("min")
    private String min;

    @SerializedName("step")
    private String step;
}
