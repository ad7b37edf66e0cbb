package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

/**
 * GraphConfig is the structure of the neural network searched by NAS.
 */
@Data
public class V1beta1GraphConfig {
    /**
     * Boxed elements; the list may hold nulls and is null when the key is absent.
     */
    @SerializedName("inputSizes")
    private List<Integer> inputSizes;

    @SerializedName("numLayers")
    private Integer numLayers;

    @SerializedName("outputSizes")
    private List<Integer> outputSizes;
}
