/*
 * Binds the spec of an Experiment to JSON keys through @SerializedName. It covers the search
 * algorithm, early stopping, metrics collection, objective, parameters, trial template and trial
 * limits.
 */
package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

/**
 * ExperimentSpec is the specification of an Experiment.
 */
@Data
public class V1beta1ExperimentSpec {
    @SerializedName("algorithm")
    private V1beta1AlgorithmSpec algorithm;

    @SerializedName("earlyStopping")
    private V1beta1EarlyStoppingSpec earlyStopping;

    /**
     * The trial limits are boxed Integer, so an unset limit stays null instead of the 0 that a
     * primitive int would force.
     */
    @SerializedName("maxFailedTrialCount")
    private Integer maxFailedTrialCount;

    @SerializedName("maxTrialCount")
    private Integer maxTrialCount;

    @SerializedName("metricsCollectorSpec")
    private V1beta1MetricsCollectorSpec metricsCollectorSpec;

    @SerializedName("nasConfig")
    private V1beta1NasConfig nasConfig;

    @SerializedName("objective")
    private V1beta1ObjectiveSpec objective;

    @SerializedName("parallelTrialCount")
    private Integer parallelTrialCount;

    /**
     * The list is held as assigned, because Lombok's setter stores the reference, so later changes
     * to the caller's list show through here.
     */
    @SerializedName("parameters")
    private List<V1beta1ParameterSpec> parameters;

    @SerializedName("resumePolicy")
    private String resumePolicy;

    @SerializedName("trialTemplate")
    private V1beta1TrialTemplate trialTemplate;
}
