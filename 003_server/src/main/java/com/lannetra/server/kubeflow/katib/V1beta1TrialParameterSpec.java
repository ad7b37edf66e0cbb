package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * TrialParameterSpec is a parameter of the Trial template and the Experiment parameter it refers to.
 */
@Data
public class V1beta1TrialParameterSpec {
    @SerializedName("description")
    private String description;

    @SerializedName("name")
    private String name;

    @SerializedName("reference")
    private String reference;

    /**
     * Fluent setters exist only for name and reference; description is set through the Lombok
     * setter.
     */
    public V1beta1TrialParameterSpec name(String name) {
        this.name = name;
        return this;
    }

    public V1beta1TrialParameterSpec reference(String reference) {
        this.reference = reference;
        return this;
    }
}
