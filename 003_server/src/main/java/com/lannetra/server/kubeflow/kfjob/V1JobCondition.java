package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * JobCondition describes the state of a job at a certain point.
 */
@Data
public class V1JobCondition {
    /**
     * Only status and type are mapped; other condition keys are skipped on read.
     */
    @SerializedName("status")
    private String status;

    @SerializedName("type")
    private String type;
}
