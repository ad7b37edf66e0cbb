/*
 * Binds a Trial's status: its start, completion and last reconcile times, its conditions, and the
 * observation of collected metrics.
 */
package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/**
 * TrialStatus is the current status of a Trial.
 */
@Data
public class V1beta1TrialStatus {
    @SerializedName("completionTime")
    private OffsetDateTime completionTime;

    @SerializedName("conditions")
    private List<V1beta1TrialCondition> conditions;

    @SerializedName("lastReconcileTime")
    private OffsetDateTime lastReconcileTime;

    /**
     * observation stays null when the key is absent, so check it for null before reading metrics.
     */
    @SerializedName("observation")
    private V1beta1Observation observation;

    @SerializedName("startTime")
    private OffsetDateTime startTime;
}
