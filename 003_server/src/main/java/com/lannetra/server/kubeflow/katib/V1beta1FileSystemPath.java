package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * FileSystemPath is a file or directory the metrics are read from.
 */
@Data
public class V1beta1FileSystemPath {
    @SerializedName("format")
    private String format;

    @SerializedName("kind")
    private String kind;

    /**
     * The path is stored as given; it is not resolved or checked.
     */
    @SerializedName("path")
    private String path;
}
