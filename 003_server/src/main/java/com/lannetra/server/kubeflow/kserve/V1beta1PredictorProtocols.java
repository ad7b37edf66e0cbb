package com.lannetra.server.kubeflow.kserve;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * PredictorProtocols holds the model server settings per inference protocol.
 */
@Data
public class V1beta1PredictorProtocols {
    /**
     * Both protocols use one config type; either is null when absent.
     */
    @SerializedName("v1")
    private V1beta1PredictorConfig v1;

    @SerializedName("v2")
    private V1beta1PredictorConfig v2;
}
