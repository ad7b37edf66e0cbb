package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * AlgorithmSetting is one setting of the search algorithm.
 */
@Data
public class V1beta1AlgorithmSetting {
    @SerializedName("name")
    private String name;

    /**
     * Kept as a string; no number parsing happens in this class.
     */
    @SerializedName("value")
    private String value;
}
