/*
 * Wraps the predictor of an InferenceService. The fluent setter returns this, so the spec can be
 * built inline and handed to the service's spec setter.
 */
package com.lannetra.server.kubeflow.kserve;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * InferenceServiceSpec is the specification of an InferenceService.
 */
@Data
public class V1beta1InferenceServiceSpec {
    @SerializedName("predictor")
    private V1beta1PredictorSpec predictor;

    public V1beta1InferenceServiceSpec predictor(V1beta1PredictorSpec predictor) {
        this.predictor = predictor;
        return this;
    }
}
