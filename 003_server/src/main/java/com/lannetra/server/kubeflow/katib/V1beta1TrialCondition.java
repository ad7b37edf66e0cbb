/*
 * Holds one entry of a Trial's status conditions and has the same shape as the Experiment
 * condition. Gson sets each field from its @SerializedName key and leaves absent ones null.
 */
package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * TrialCondition describes the state of a Trial at a certain point.
 */
@Data
public class V1beta1TrialCondition {
    @SerializedName("lastTransitionTime")
    private OffsetDateTime lastTransitionTime;

    @SerializedName("lastUpdateTime")
    private OffsetDateTime lastUpdateTime;

    @SerializedName("message")
    private String message;

    @SerializedName("reason")
    private String reason;

    @SerializedName("status")
    private String status;

    @SerializedName("type")
    private String type;
}
