/*
 * Holds the desired state of a TF job as a mutable bean that Gson maps to the @SerializedName JSON
 * keys: a dynamic-worker flag, a run policy, a success policy string and a string-keyed map of
 * replica specs. Fields are set with chained fluent setters or plain setters, and replica entries
 * can be added one at a time. equals, hashCode and toString are built over all four fields, with
 * nested values printed through toIndentedString.
 */
package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * TFJobSpec is a desired state description of the TFJob.
 */
@ApiModel(description = "TFJobSpec is a desired state description of the TFJob.")
public class V1TFJobSpec {

    /**
     * Boolean rather than boolean, so an unset flag stays null instead of defaulting to false.
     */
    @SerializedName("enableDynamicWorker")
    private Boolean enableDynamicWorker = null;

    @SerializedName("runPolicy")
    private V1RunPolicy runPolicy = null;
    @SerializedName("successPolicy")
    private String successPolicy = null;
    /**
     * Starts as an empty HashMap so putTfReplicaSpecsItem works before any map is supplied.
     */
    @SerializedName("tfReplicaSpecs")
    private Map<String, V1ReplicaSpec> tfReplicaSpecs = new HashMap<>();

    public Boolean getEnableDynamicWorker() {
        return enableDynamicWorker;
    }

    public void setEnableDynamicWorker(Boolean enableDynamicWorker) {
        this.enableDynamicWorker = enableDynamicWorker;
    }

    public V1TFJobSpec enableDynamicWorker(Boolean enableDynamicWorker) {
        this.enableDynamicWorker = enableDynamicWorker;
        return this;
    }

    public V1RunPolicy getRunPolicy() {
        return runPolicy;
    }

    public void setRunPolicy(V1RunPolicy runPolicy) {
        this.runPolicy = runPolicy;
    }

    public V1TFJobSpec runPolicy(V1RunPolicy runPolicy) {
        this.runPolicy = runPolicy;
        return this;
    }


    public V1TFJobSpec successPolicy(String successPolicy) {
        this.successPolicy = successPolicy;
        return this;
    }

    /**
     * SuccessPolicy defines the policy to mark the TFJob as succeeded. Default to \&quot;\&quot;, using the default rules.
     *
     * @return successPolicy
     **/
    @ApiModelProperty("SuccessPolicy defines the policy to mark the TFJob as succeeded. Default to \"\", using the default rules.")
    public String getSuccessPolicy() {
        return successPolicy;
    }

    public void setSuccessPolicy(String successPolicy) {
        this.successPolicy = successPolicy;
    }

    /**
     * Stores the caller's map by reference; passing null makes a later putTfReplicaSpecsItem throw
     * NullPointerException.
     */
    public V1TFJobSpec tfReplicaSpecs(Map<String, V1ReplicaSpec> tfReplicaSpecs) {
        this.tfReplicaSpecs = tfReplicaSpecs;
        return this;
    }

    /**
     * An existing key, such as a second "PS" entry, replaces the earlier spec; returns this for
     * chaining.
     */
    public V1TFJobSpec putTfReplicaSpecsItem(String key, V1ReplicaSpec tfReplicaSpecsItem) {
        this.tfReplicaSpecs.put(key, tfReplicaSpecsItem);
        return this;
    }

    /**
     * A map of TFReplicaType (type) to ReplicaSpec (value). Specifies the TF cluster configuration. For example,   {     \&quot;PS\&quot;: ReplicaSpec,     \&quot;Worker\&quot;: ReplicaSpec,   }
     *
     * @return tfReplicaSpecs
     **/
    @ApiModelProperty(required = true, value = "A map of TFReplicaType (type) to ReplicaSpec (value). Specifies the TF cluster configuration. For example,   {     \"PS\": ReplicaSpec,     \"Worker\": ReplicaSpec,   }")
    public Map<String, V1ReplicaSpec> getTfReplicaSpecs() {
        // Returns the live map, so changes made through it alter this spec's equality and hash.
        return tfReplicaSpecs;
    }

    public void setTfReplicaSpecs(Map<String, V1ReplicaSpec> tfReplicaSpecs) {
        this.tfReplicaSpecs = tfReplicaSpecs;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // getClass comparison means a subclass instance never equals a V1TFJobSpec.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        V1TFJobSpec v1TFJobSpec = (V1TFJobSpec) o;
        // All four fields must match under Objects.equals; the map check ignores insertion order.
        return Objects.equals(this.enableDynamicWorker, v1TFJobSpec.enableDynamicWorker) &&
                Objects.equals(this.runPolicy, v1TFJobSpec.runPolicy) &&
                Objects.equals(this.successPolicy, v1TFJobSpec.successPolicy) &&
                Objects.equals(this.tfReplicaSpecs, v1TFJobSpec.tfReplicaSpecs);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal specs hash alike; Objects.hash counts a
        // null field as 0.
        return Objects.hash(enableDynamicWorker, runPolicy, successPolicy, tfReplicaSpecs);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class TfjobV1TFJobSpec {\n");
        sb.append("    enableDynamicWorker: ").append(toIndentedString(enableDynamicWorker)).append("\n");
        sb.append("    runPolicy: ").append(toIndentedString(runPolicy)).append("\n");
        sb.append("    successPolicy: ").append(toIndentedString(successPolicy)).append("\n");
        sb.append("    tfReplicaSpecs: ").append(toIndentedString(tfReplicaSpecs)).append("\n");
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
        // For a nested value printing as "x\ny" this yields "x\n    y", keeping continuation lines
        // indented under the field.
        return o.toString().replace("\n", "\n    ");
    }
}
