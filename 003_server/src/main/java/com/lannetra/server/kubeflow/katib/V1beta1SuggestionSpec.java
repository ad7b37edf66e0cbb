/*
 * Holds the suggestion settings as a Gson-mapped bean: an algorithm spec, an optional
 * early-stopping spec, a requested count and a resume policy string, each under the JSON key in
 * its SERIALIZED_NAME constant. Every field starts null and is changed through a chaining method
 * that returns this or a void setter. Nothing in the class validates values. equals, hashCode and
 * toString all cover the same four fields, which is what allows instances to be compared and used
 * as map keys.
 */
package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * SuggestionSpec is the specification of a Suggestion.
 */
@ApiModel(description = "SuggestionSpec is the specification of a Suggestion.")
public class V1beta1SuggestionSpec {
    
    public static final String SERIALIZED_NAME_ALGORITHM = "algorithm";
    @SerializedName(SERIALIZED_NAME_ALGORITHM)
    private V1beta1AlgorithmSpec algorithm;

    public static final String SERIALIZED_NAME_EARLY_STOPPING = "earlyStopping";
    @SerializedName(SERIALIZED_NAME_EARLY_STOPPING)
    private V1beta1EarlyStoppingSpec earlyStopping;

    public static final String SERIALIZED_NAME_REQUESTS = "requests";
    @SerializedName(SERIALIZED_NAME_REQUESTS)
    private Integer requests;

    public static final String SERIALIZED_NAME_RESUME_POLICY = "resumePolicy";
    @SerializedName(SERIALIZED_NAME_RESUME_POLICY)
    private String resumePolicy;

    public V1beta1SuggestionSpec algorithm(V1beta1AlgorithmSpec algorithm) {
        this.algorithm = algorithm;
        return this;
    }

   /**
     * Get algorithm
     * @return algorithm
    **/
    @ApiModelProperty(required = true, value = "")
    public V1beta1AlgorithmSpec getAlgorithm() {
        return  algorithm;
    }

    public void setAlgorithm(V1beta1AlgorithmSpec algorithm) {
        this.algorithm = algorithm;
    }

    public V1beta1SuggestionSpec earlyStopping(V1beta1EarlyStoppingSpec earlyStopping) {
        this.earlyStopping = earlyStopping;
        return this;
    }

   /**
     * Get earlyStopping
     * @return earlyStopping
    **/
    @javax.annotation.Nullable
    @ApiModelProperty(value = "")
    public V1beta1EarlyStoppingSpec getEarlyStopping() {
        return  earlyStopping;
    }

    public void setEarlyStopping(V1beta1EarlyStoppingSpec earlyStopping) {
        this.earlyStopping = earlyStopping;
    }

    /**
     * Accepts null, which returns the count to the unset state.
     */
    public V1beta1SuggestionSpec requests(Integer requests) {
        this.requests = requests;
        return this;
    }

   /**
     * Number of suggestions requested.
     * @return requests
    **/
    @javax.annotation.Nullable
    @ApiModelProperty(value = "Number of suggestions requested.")
    public Integer getRequests() {
        return  requests;
    }

    public void setRequests(Integer requests) {
        this.requests = requests;
    }

    public V1beta1SuggestionSpec resumePolicy(String resumePolicy) {
        this.resumePolicy = resumePolicy;
        return this;
    }

   /**
     * ResumePolicy describes resuming policy which usually take effect after experiment terminated. Default value is LongRunning.
     * @return resumePolicy
    **/
    @javax.annotation.Nullable
    @ApiModelProperty(value = "ResumePolicy describes resuming policy which usually take effect after experiment terminated. Default value is LongRunning.")
    public String getResumePolicy() {
        return  resumePolicy;
    }

    public void setResumePolicy(String resumePolicy) {
        this.resumePolicy = resumePolicy;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            // getClass comparison keeps subclass instances from ever matching this class.
            return false;
        }
        V1beta1SuggestionSpec v1beta1SuggestionSpec = (V1beta1SuggestionSpec) o;
        // Each field is compared with Objects.equals, so two nulls match. For example, requests of
        // null versus 0 makes two specs unequal.
        return Objects.equals(this.algorithm, v1beta1SuggestionSpec.algorithm) &&
            Objects.equals(this.earlyStopping, v1beta1SuggestionSpec.earlyStopping) &&
            Objects.equals(this.requests, v1beta1SuggestionSpec.requests) &&
            Objects.equals(this.resumePolicy, v1beta1SuggestionSpec.resumePolicy);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, so specs that are equal hash alike.
        return Objects.hash(algorithm, earlyStopping, requests, resumePolicy);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class V1beta1SuggestionSpec {\n");
        sb.append("    algorithm: ").append(toIndentedString(algorithm)).append("\n");
        sb.append("    earlyStopping: ").append(toIndentedString(earlyStopping)).append("\n");
        // An unset count prints as null, and 3 prints as 3.
        sb.append("    requests: ").append(toIndentedString(requests)).append("\n");
        sb.append("    resumePolicy: ").append(toIndentedString(resumePolicy)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        // Adds four spaces after each line break of a nested value. For example, "d {\n  w\n}"
        // becomes "d {\n      w\n    }".
        return o.toString().replace("\n", "\n    ");
    }

}
