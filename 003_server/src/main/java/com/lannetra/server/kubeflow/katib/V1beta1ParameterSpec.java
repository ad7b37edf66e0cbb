package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * ParameterSpec is one hyperparameter to tune and the space it is searched in.
 */
@Data
public class V1beta1ParameterSpec {
    @SerializedName("feasibleSpace")
    private V1beta1FeasibleSpace feasibleSpace;

    @SerializedName("name")
    private String name;

    /**
     * Plain string; nothing here checks it against the feasibleSpace fields that are set.
     */
    @SerializedName("parameterType")
    private String parameterType;
}
