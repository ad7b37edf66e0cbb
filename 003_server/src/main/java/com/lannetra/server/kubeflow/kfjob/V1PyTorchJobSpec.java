/*
 * Holds the desired state of a PyTorch job as a mutable bean that Gson maps to JSON using the
 * @SerializedName keys: a run policy and a string-keyed map of replica specs. Values go in through
 * chained fluent setters or plain setters, and single replica entries can be added with
 * putPytorchReplicaSpecsItem. equals, hashCode and toString are built from both fields.
 */
package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * PyTorchJobSpec is a desired state description of the PyTorchJob.
 */
@ApiModel(description = "PyTorchJobSpec is a desired state description of the PyTorchJob.")
public class V1PyTorchJobSpec {

    @SerializedName("runPolicy")
    private V1RunPolicy runPolicy = null;

    public V1RunPolicy getRunPolicy() {
        return runPolicy;
    }

    public void setRunPolicy(V1RunPolicy runPolicy) {
        this.runPolicy = runPolicy;
    }

    public V1PyTorchJobSpec runPolicy(V1RunPolicy runPolicy) {
        this.runPolicy = runPolicy;
        return this;
    }

    /**
     * Declared after the runPolicy accessors but still an instance field; starts as an empty
     * HashMap so single-entry puts work on a fresh instance.
     */
    @SerializedName("pytorchReplicaSpecs")
    private Map<String, V1ReplicaSpec> pytorchReplicaSpecs = new HashMap<>();

    /**
     * Assigns the given map by reference, so the caller and this spec share it; a null argument
     * leaves putPytorchReplicaSpecsItem to throw NullPointerException.
     */
    public V1PyTorchJobSpec pytorchReplicaSpecs(Map<String, V1ReplicaSpec> pytorchReplicaSpecs) {
        this.pytorchReplicaSpecs = pytorchReplicaSpecs;
        return this;
    }

    /**
     * A key already in the map, such as a second "Worker" entry, replaces the earlier spec.
     */
    public V1PyTorchJobSpec putPytorchReplicaSpecsItem(String key, V1ReplicaSpec pytorchReplicaSpecsItem) {
        this.pytorchReplicaSpecs.put(key, pytorchReplicaSpecsItem);
        return this;
    }

    /**
     * A map of PyTorchReplicaType (type) to ReplicaSpec (value). Specifies the PyTorch cluster configuration. For example,   {     \&quot;Master\&quot;: PyTorchReplicaSpec,     \&quot;Worker\&quot;: PyTorchReplicaSpec,   }
     *
     * @return pytorchReplicaSpecs
     **/
    @ApiModelProperty(required = true, value = "A map of PyTorchReplicaType (type) to ReplicaSpec (value). Specifies the PyTorch cluster configuration. For example,   {     \"Master\": PyTorchReplicaSpec,     \"Worker\": PyTorchReplicaSpec,   }")
    public Map<String, V1ReplicaSpec> getPytorchReplicaSpecs() {
        // Returns the live map rather than a copy, so changes made through it alter this spec's
        // equality and hash.
        return pytorchReplicaSpecs;
    }

    public void setPytorchReplicaSpecs(Map<String, V1ReplicaSpec> pytorchReplicaSpecs) {
        this.pytorchReplicaSpecs = pytorchReplicaSpecs;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        V1PyTorchJobSpec v1PyTorchJobSpec = (V1PyTorchJobSpec) o;
        // Both comparisons go through Objects.equals, so two specs with null run policies and
        // equal maps are equal.
        return Objects.equals(this.runPolicy, v1PyTorchJobSpec.runPolicy) &&
                Objects.equals(this.pytorchReplicaSpecs, v1PyTorchJobSpec.pytorchReplicaSpecs);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals uses, keeping hashCode consistent with equals.
        return Objects.hash(runPolicy, pytorchReplicaSpecs);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class V1PyTorchJobSpec {\n");
        sb.append("    runPolicy: ").append(toIndentedString(runPolicy)).append("\n");
        sb.append("    pytorchReplicaSpecs: ").append(toIndentedString(pytorchReplicaSpecs)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
