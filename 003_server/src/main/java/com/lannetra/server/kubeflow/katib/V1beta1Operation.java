package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

/**
 * Operation is one operation of the NAS search space with its parameters.
 */
@Data
public class V1beta1Operation {
    @SerializedName("operationType")
    private String operationType;

    /**
     * Same ParameterSpec type as the Experiment parameters, so both share one JSON shape.
     */
    @SerializedName("parameters")
    private List<V1beta1ParameterSpec> parameters;
}
