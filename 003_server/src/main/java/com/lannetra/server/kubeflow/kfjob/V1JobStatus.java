package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/**
 * JobStatus is the current status of a Kubeflow training job.
 */
@Data
public class V1JobStatus {
    @SerializedName("completionTime")
    private OffsetDateTime completionTime;

    /**
     * Shared by the MPI, MXNet, PyTorch and TensorFlow job classes, so a change here affects all
     * four.
     */
    @SerializedName("conditions")
    private List<V1JobCondition> conditions;

    @SerializedName("startTime")
    private OffsetDateTime startTime;
}
