/*
 * Records the best trial of an experiment as a Gson-mapped bean: its name, its observation and the
 * parameter values it used, each stored under the JSON key in its SERIALIZED_NAME constant. Unlike
 * the optional fields, the name and the assignment list start out non-null and are marked required
 * in the API model. Fields are filled through chaining methods that return this or through void
 * setters. equals, hashCode and toString share the same three fields.
 */
package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * OptimalTrial is the metrics and assignments of the best trial.
 */
@ApiModel(description = "OptimalTrial is the metrics and assignments of the best trial.")
public class V1beta1OptimalTrial {
    
    public static final String SERIALIZED_NAME_BEST_TRIAL_NAME = "bestTrialName";
    @SerializedName(SERIALIZED_NAME_BEST_TRIAL_NAME)
    private String bestTrialName = "";

    public static final String SERIALIZED_NAME_OBSERVATION = "observation";
    @SerializedName(SERIALIZED_NAME_OBSERVATION)
    private V1beta1Observation observation;

    public static final String SERIALIZED_NAME_PARAMETER_ASSIGNMENTS = "parameterAssignments";
    @SerializedName(SERIALIZED_NAME_PARAMETER_ASSIGNMENTS)
    private List<V1beta1ParameterAssignment> parameterAssignments = new ArrayList<>();

    public V1beta1OptimalTrial bestTrialName(String bestTrialName) {
        this.bestTrialName = bestTrialName;
        return this;
    }

   /**
     * BestTrialName is the name of the best trial.
     * @return bestTrialName
    **/
    @ApiModelProperty(required = true, value = "BestTrialName is the name of the best trial.")
    public String getBestTrialName() {
        return  bestTrialName;
    }

    public void setBestTrialName(String bestTrialName) {
        this.bestTrialName = bestTrialName;
    }

    public V1beta1OptimalTrial observation(V1beta1Observation observation) {
        this.observation = observation;
        return this;
    }

   /**
     * Get observation
     * @return observation
    **/
    @javax.annotation.Nullable
    @ApiModelProperty(value = "")
    public V1beta1Observation getObservation() {
        return  observation;
    }

    public void setObservation(V1beta1Observation observation) {
        this.observation = observation;
    }

    public V1beta1OptimalTrial parameterAssignments(List<V1beta1ParameterAssignment> parameterAssignments) {
        this.parameterAssignments = parameterAssignments;
        return this;
    }

    /**
     * There is no null check here, because the list is created at construction. If
     * setParameterAssignments(null) or parameterAssignments(null) was called earlier, this call
     * throws NullPointerException.
     */
    public V1beta1OptimalTrial addParameterAssignmentsItem(V1beta1ParameterAssignment parameterAssignmentsItem) {
        this.parameterAssignments.add(parameterAssignmentsItem);
        return this;
    }

   /**
     * Key-value pairs for hyperparameters and assignment values.
     * @return parameterAssignments
    **/
    @ApiModelProperty(required = true, value = "Key-value pairs for hyperparameters and assignment values.")
    public List<V1beta1ParameterAssignment> getParameterAssignments() {
        // Returns the live list, not a copy, so callers adding to it change this trial directly.
        return  parameterAssignments;
    }

    /**
     * Replaces the list reference. Passing null removes the list, and the add method then fails
     * until a list is set again.
     */
    public void setParameterAssignments(List<V1beta1ParameterAssignment> parameterAssignments) {
        this.parameterAssignments = parameterAssignments;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        V1beta1OptimalTrial v1beta1OptimalTrial = (V1beta1OptimalTrial) o;
        // Two freshly constructed trials are equal: both names start with the same value, both
        // observations are null, and both lists are empty. Assignments compare in order.
        return Objects.equals(this.bestTrialName, v1beta1OptimalTrial.bestTrialName) &&
            Objects.equals(this.observation, v1beta1OptimalTrial.observation) &&
            Objects.equals(this.parameterAssignments, v1beta1OptimalTrial.parameterAssignments);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields used by equals.
        return Objects.hash(bestTrialName, observation, parameterAssignments);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class V1beta1OptimalTrial {\n");
        sb.append("    bestTrialName: ").append(toIndentedString(bestTrialName)).append("\n");
        sb.append("    observation: ").append(toIndentedString(observation)).append("\n");
        sb.append("    parameterAssignments: ").append(toIndentedString(parameterAssignments)).append("\n");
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
        // Nested multi-line values get four extra spaces on every line after the first. For
        // example, "c {\n  z\n}" becomes "c {\n      z\n    }".
        return o.toString().replace("\n", "\n    ");
    }

}
