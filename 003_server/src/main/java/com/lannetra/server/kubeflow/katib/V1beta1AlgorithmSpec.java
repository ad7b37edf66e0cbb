package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

/**
 * AlgorithmSpec names the search algorithm and its settings.
 */
@Data
public class V1beta1AlgorithmSpec {
    @SerializedName("algorithmName")
    private String algorithmName;

    /**
     * Null, not an empty list, when the key is absent from the JSON.
     */
    @SerializedName("algorithmSettings")
    private List<V1beta1AlgorithmSetting> algorithmSettings;
}
