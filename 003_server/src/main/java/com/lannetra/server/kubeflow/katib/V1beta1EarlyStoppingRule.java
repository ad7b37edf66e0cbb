package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * EarlyStoppingRule is a rule that stops a Trial when its metric compares to the value.
 */
@Data
public class V1beta1EarlyStoppingRule {
    @SerializedName("comparison")
    private String comparison;

    @SerializedName("name")
    private String name;

    /**
     * Boxed so an absent key stays null instead of reading as step 0.
     */
    @SerializedName("startStep")
    private Integer startStep;

    @SerializedName("value")
    private String value;
}
