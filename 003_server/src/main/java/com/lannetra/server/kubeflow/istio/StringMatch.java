package com.lannetra.server.kubeflow.istio;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * StringMatch matches a string by its prefix.
 */
@Data
public class StringMatch {
    /**
     * This is a plain string prefix, so "/a" also matches "/ab".
     */
    @SerializedName("prefix")
    private String prefix;

    public StringMatch prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }
}
