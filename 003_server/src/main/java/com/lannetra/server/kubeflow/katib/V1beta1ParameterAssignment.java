package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * ParameterAssignment is the value given to one parameter.
 */
@Data
public class V1beta1ParameterAssignment {
    @SerializedName("name")
    private String name;

    /**
     * Always a string in this model, whatever the parameter's type.
     */
    @SerializedName("value")
    private String value;
}
