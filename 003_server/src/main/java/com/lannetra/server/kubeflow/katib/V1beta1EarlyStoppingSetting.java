package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * EarlyStoppingSetting is one setting of the early stopping algorithm.
 */
@Data
public class V1beta1EarlyStoppingSetting {
    @SerializedName("name")
    private String name;

    /**
     * Held as text; callers parse it if they need a number.
     */
    @SerializedName("value")
    private String value;
}
