/*
 * Describes the desired state of an MPI job as a mutable bean that Gson maps to and from JSON
 * through the @SerializedName keys. Callers build it with chained fluent setters, each assigning
 * one field and returning the same instance, or with plain getters and setters. Replica specs can
 * be supplied as a whole map or added one entry at a time. equals, hashCode and toString work over
 * slotsPerWorker, cleanPodPolicy and mpiReplicaSpecs.
 */
package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * MPIJobSpec is a desired state description of the MPIJob.
 */
@ApiModel(description = "MXJobSpec is a desired state description of the MXJob.")
public class V1MPIJobSpec {
    @SerializedName("slotsPerWorker")
    private Integer slotsPerWorker = null;
    @SerializedName("cleanPodPolicy")
    private String cleanPodPolicy = null;
    /**
     * Starts as an empty HashMap so putMpiReplicaSpecsItem can be called on a new instance without
     * first supplying a map.
     */
    @SerializedName("mpiReplicaSpecs")
    private Map<String, V1ReplicaSpec> mpiReplicaSpecs = new HashMap<>();
    @SerializedName("runPolicy")
    private V1RunPolicy runPolicy;

    /**
     * Each fluent setter assigns its field and returns this, so calls chain, for example new
     * V1MPIJobSpec().slotsPerWorker(2).runPolicy(policy).
     */
    public V1MPIJobSpec runPolicy(V1RunPolicy runPolicy){
        this.runPolicy = runPolicy;
        return this;
    }

    public V1MPIJobSpec slotsPerWorker(Integer slotsPerWorker) {
        this.slotsPerWorker = slotsPerWorker;
        return this;
    }

    public V1MPIJobSpec cleanPodPolicy(String cleanPodPolicy) {
        this.cleanPodPolicy = cleanPodPolicy;
        return this;
    }


    /**
     * Defines the policy for cleaning up pods after the MPIJobSpec completes. Defaults to None.
     *
     * @return cleanPodPolicy
     **/
    @ApiModelProperty("Defines the policy for cleaning up pods after the MXJobSpec completes. Defaults to None.")
    public String getCleanPodPolicy() {
        return cleanPodPolicy;
    }

    public void setCleanPodPolicy(String cleanPodPolicy) {
        this.cleanPodPolicy = cleanPodPolicy;
    }

    /**
     * Stores the caller's map itself rather than a copy, so later changes on either side are
     * shared; after passing null, putMpiReplicaSpecsItem throws NullPointerException.
     */
    public V1MPIJobSpec mpiReplicaSpecs(Map<String, V1ReplicaSpec> mpiReplicaSpecs) {
        this.mpiReplicaSpecs = mpiReplicaSpecs;
        return this;
    }

    /**
     * Puts into whichever map the field holds now; an existing key is overwritten.
     */
    public V1MPIJobSpec putMpiReplicaSpecsItem(String key, V1ReplicaSpec mpiReplicaSpecsItem) {
        this.mpiReplicaSpecs.put(key, mpiReplicaSpecsItem);
        return this;
    }

    public Map<String, V1ReplicaSpec> getMpiReplicaSpecs() {
        return mpiReplicaSpecs;
    }

    public void setMpiReplicaSpecs(Map<String, V1ReplicaSpec> mpiReplicaSpecs) {
        this.mpiReplicaSpecs = mpiReplicaSpecs;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance is never equal to a plain V1MPIJobSpec.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        V1MPIJobSpec v1MPIJobSpec = (V1MPIJobSpec) o;
        // Objects.equals counts two nulls as equal, and map equality looks at entries, not
        // insertion order.
        return Objects.equals(this.slotsPerWorker, v1MPIJobSpec.slotsPerWorker) &&
                Objects.equals(this.cleanPodPolicy, v1MPIJobSpec.cleanPodPolicy) &&
                Objects.equals(this.mpiReplicaSpecs, v1MPIJobSpec.mpiReplicaSpecs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(slotsPerWorker, cleanPodPolicy, mpiReplicaSpecs);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class V1MPIJobSpec {\n");

        sb.append("    slotsPerWorker: ").append(toIndentedString(slotsPerWorker)).append("\n");
        sb.append("    cleanPodPolicy: ").append(toIndentedString(cleanPodPolicy)).append("\n");
        sb.append("    mpiReplicaSpecs: ").append(toIndentedString(mpiReplicaSpecs)).append("\n");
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
        // A nested value printing as "a\nb" becomes "a\n    b", so its later lines sit indented
        // under this object's field lines.
        return o.toString().replace("\n", "\n    ");
    }
}
