/*
 * Binds the status of an Experiment: its timing, its conditions, the best trial so far, the names
 * of trials grouped by state, and a count per state. Gson fills each field from the key given in
 * @SerializedName.
 */
package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/**
 * ExperimentStatus is the current status of an Experiment.
 */
@Data
public class V1beta1ExperimentStatus {
    @SerializedName("completionTime")
    private OffsetDateTime completionTime;

    @SerializedName("conditions")
    private List<V1beta1ExperimentCondition> conditions;

    @SerializedName("currentOptimalTrial")
    private V1beta1OptimalTrial currentOptimalTrial;

    /**
     * Each of these lists holds trial names as strings, and a missing key leaves the list null,
     * not empty, so check for null before iterating.
     */
    @SerializedName("earlyStoppedTrialList")
    private List<String> earlyStoppedTrialList;

    @SerializedName("failedTrialList")
    private List<String> failedTrialList;

    @SerializedName("killedTrialList")
    private List<String> killedTrialList;

    @SerializedName("lastReconcileTime")
    private OffsetDateTime lastReconcileTime;

    @SerializedName("metricsUnavailableTrialList")
    private List<String> metricsUnavailableTrialList;

    @SerializedName("pendingTrialList")
    private List<String> pendingTrialList;

    @SerializedName("runningTrialList")
    private List<String> runningTrialList;

    @SerializedName("startTime")
    private OffsetDateTime startTime;

    @SerializedName("succeededTrialList")
    private List<String> succeededTrialList;

    /**
     * The counts are boxed Integer, so a missing count reads as null, and unboxing it, as in int n
     * = getTrialsFailed(), throws NullPointerException.
     */
    @SerializedName("trialMetricsUnavailable")
    private Integer trialMetricsUnavailable;

    /**
     * trials is stored on its own, and nothing in this class ties it to the per-state counts or to
     * the lengths of the name lists.
     */
    @SerializedName("trials")
    private Integer trials;

    @SerializedName("trialsEarlyStopped")
    private Integer trialsEarlyStopped;

    @SerializedName("trialsFailed")
    private Integer trialsFailed;

    @SerializedName("trialsKilled")
    private Integer trialsKilled;

    @SerializedName("trialsPending")
    private Integer trialsPending;

    @SerializedName("trialsRunning")
    private Integer trialsRunning;

    @SerializedName("trialsSucceeded")
    private Integer trialsSucceeded;
}
