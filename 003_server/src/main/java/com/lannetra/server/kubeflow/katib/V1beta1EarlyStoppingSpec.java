package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

/**
 * EarlyStoppingSpec names the early stopping algorithm and its settings.
 */
@Data
public class V1beta1EarlyStoppingSpec {
    @SerializedName("algorithmName")
    private String algorithmName;

    /**
     * Null, not empty, when no settings key is given in the JSON.
     */
    @SerializedName("algorithmSettings")
    private List<V1beta1EarlyStoppingSetting> algorithmSettings;
}
