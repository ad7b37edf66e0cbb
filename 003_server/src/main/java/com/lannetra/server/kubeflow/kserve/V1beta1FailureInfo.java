/*
 * Binds the details of a failed model load: exit code, location, message, revision name, reason
 * and time. exitCode is a boxed Integer that stays null when the JSON omits it.
 */
package com.lannetra.server.kubeflow.kserve;

import com.google.gson.annotations.SerializedName;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * FailureInfo describes the last failure of loading a model.
 */
@Data
public class V1beta1FailureInfo {
    @SerializedName("exitCode")
    private Integer exitCode;

    @SerializedName("location")
    private String location;

    @SerializedName("message")
    private String message;

    @SerializedName("modelRevisionName")
    private String modelRevisionName;

    @SerializedName("reason")
    private String reason;

    @SerializedName("time")
    private OffsetDateTime time;
}
