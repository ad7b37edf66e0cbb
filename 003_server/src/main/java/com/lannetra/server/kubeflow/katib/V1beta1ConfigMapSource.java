package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * ConfigMapSource is the ConfigMap that holds a Trial template.
 */
@Data
public class V1beta1ConfigMapSource {
    /**
     * Each value is sent as given; nothing here checks that the ConfigMap or path exists.
     */
    @SerializedName("configMapName")
    private String configMapName;

    @SerializedName("configMapNamespace")
    private String configMapNamespace;

    @SerializedName("templatePath")
    private String templatePath;
}
