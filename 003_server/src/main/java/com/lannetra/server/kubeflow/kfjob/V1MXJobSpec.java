/*
 * Holds the desired state of an MX job as a mutable bean whose fields Gson reads and writes under
 * the @SerializedName keys: a job mode, a string-keyed map of replica specs and a run policy.
 * Fields are set through chained fluent setters that return this or through plain setters, and the
 * replica map can also be grown one entry at a time. equals, hashCode and toString all cover the
 * same three fields.
 */
package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * MXJobSpec is a desired state description of the MXJob.
 */
@ApiModel(description = "MXJobSpec is a desired state description of the MXJob.")
public class V1MXJobSpec {

    @SerializedName("jobMode")
    private String jobMode = null;
    /**
     * Initialised to an empty HashMap so putMXReplicaSpecsItem works before any map is supplied.
     */
    @SerializedName("mxReplicaSpecs")
    private Map<String, V1ReplicaSpec> mxReplicaSpecs = new HashMap<>();
    @SerializedName("runPolicy")
    private V1RunPolicy runPolicy = null;

    public V1MXJobSpec jobMode(String jobMode) {
        this.jobMode = jobMode;
        return this;
    }


    /**
     * JobMode specify the kind of MXjob to do. Different mode may need different MXReplicaSpecs request
     *
     * @return jobMode
     **/
    public String getJobMode() {
        return jobMode;
    }

    public void setJobMode(String jobMode) {
        this.jobMode = jobMode;
    }

    /**
     * Keeps the passed map itself, not a copy; a null here makes a later putMXReplicaSpecsItem
     * throw NullPointerException.
     */
    public V1MXJobSpec mxReplicaSpecs(Map<String, V1ReplicaSpec> mxReplicaSpecs) {
        this.mxReplicaSpecs = mxReplicaSpecs;
        return this;
    }

    /**
     * Adds or overwrites one entry in the current map and returns this for chaining.
     */
    public V1MXJobSpec putMXReplicaSpecsItem(String key, V1ReplicaSpec mxReplicaSpecsItem) {
        this.mxReplicaSpecs.put(key, mxReplicaSpecsItem);
        return this;
    }

    /**
     * Returns the live map, so edits made through it change this spec's equals and hashCode
     * results.
     */
    public Map<String, V1ReplicaSpec> getMxReplicaSpecs() {
        return mxReplicaSpecs;
    }

    public void setMxReplicaSpecs(Map<String, V1ReplicaSpec> mxReplicaSpecs) {
        this.mxReplicaSpecs = mxReplicaSpecs;
    }

    public V1MXJobSpec runPolicy(V1RunPolicy runPolicy) {
        this.runPolicy = runPolicy;
        return this;
    }

    public V1RunPolicy getRunPolicy() {
        return runPolicy;
    }

    public void setRunPolicy(V1RunPolicy runPolicy) {
        this.runPolicy = runPolicy;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // getClass equality rejects subclasses, keeping equals symmetric between this class and
        // any subclass.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        V1MXJobSpec mxJobSpec = (V1MXJobSpec) o;
        return Objects.equals(this.jobMode, mxJobSpec.jobMode) &&
                Objects.equals(this.mxReplicaSpecs, mxJobSpec.mxReplicaSpecs) &&
                Objects.equals(this.runPolicy, mxJobSpec.runPolicy);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal specs produce equal hashes; a null
        // field contributes 0 to Objects.hash.
        return Objects.hash(jobMode, mxReplicaSpecs, runPolicy);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class V1MXJobSpec {\n");

        // Prints mxReplicaSpecs first, then jobMode and runPolicy, each on its own line indented
        // four spaces.
        sb.append("    mxReplicaSpecs: ").append(toIndentedString(mxReplicaSpecs)).append("\n");
        sb.append("    jobMode: ").append(toIndentedString(jobMode)).append("\n");
        sb.append("    runPolicy: ").append(toIndentedString(runPolicy)).append("\n");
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
