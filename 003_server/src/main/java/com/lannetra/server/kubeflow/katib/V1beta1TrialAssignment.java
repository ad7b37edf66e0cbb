/*
 * Carries one trial's assignment as a Gson-mapped bean: a name, the parameter values chosen for
 * the trial and any early-stopping rules, each under the JSON key in its SERIALIZED_NAME constant.
 * Both lists stay null until set or until their first item is added, and each add method creates
 * its list lazily. Fields are set by chaining methods that return this or by void setters. equals,
 * hashCode and toString use the same three fields.
 */
package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * TrialAssignment is the assignment for one trial.
 */
@ApiModel(description = "TrialAssignment is the assignment for one trial.")
public class V1beta1TrialAssignment {
    
    public static final String SERIALIZED_NAME_EARLY_STOPPING_RULES = "earlyStoppingRules";
    @SerializedName(SERIALIZED_NAME_EARLY_STOPPING_RULES)
    private List<V1beta1EarlyStoppingRule> earlyStoppingRules = null;

    public static final String SERIALIZED_NAME_NAME = "name";
    @SerializedName(SERIALIZED_NAME_NAME)
    private String name;

    public static final String SERIALIZED_NAME_PARAMETER_ASSIGNMENTS = "parameterAssignments";
    @SerializedName(SERIALIZED_NAME_PARAMETER_ASSIGNMENTS)
    private List<V1beta1ParameterAssignment> parameterAssignments = null;

    public V1beta1TrialAssignment earlyStoppingRules(List<V1beta1EarlyStoppingRule> earlyStoppingRules) {
        this.earlyStoppingRules = earlyStoppingRules;
        return this;
    }

    /**
     * Creates the rule list on the first call and then appends. Repeated calls keep insertion
     * order, so the first rule added stays at index 0.
     */
    public V1beta1TrialAssignment addEarlyStoppingRulesItem(V1beta1EarlyStoppingRule earlyStoppingRulesItem) {
        if (this.earlyStoppingRules == null) {
            this.earlyStoppingRules = new ArrayList<>();
        }
        this.earlyStoppingRules.add(earlyStoppingRulesItem);
        return this;
    }

   /**
     * Rules for early stopping techniques Contains rule name, value and comparison type
     * @return earlyStoppingRules
    **/
    @javax.annotation.Nullable
    @ApiModelProperty(value = "Rules for early stopping techniques Contains rule name, value and comparison type")
    public List<V1beta1EarlyStoppingRule> getEarlyStoppingRules() {
        // Returns the live list, so edits made through it change this assignment and its hash
        // code.
        return  earlyStoppingRules;
    }

    public void setEarlyStoppingRules(List<V1beta1EarlyStoppingRule> earlyStoppingRules) {
        this.earlyStoppingRules = earlyStoppingRules;
    }

    /**
     * Accepts null, which clears a name set earlier.
     */
    public V1beta1TrialAssignment name(String name) {
        this.name = name;
        return this;
    }

   /**
     * Name of the suggestion
     * @return name
    **/
    @javax.annotation.Nullable
    @ApiModelProperty(value = "Name of the suggestion")
    public String getName() {
        return  name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public V1beta1TrialAssignment parameterAssignments(List<V1beta1ParameterAssignment> parameterAssignments) {
        this.parameterAssignments = parameterAssignments;
        return this;
    }

    /**
     * Lazily creates the parameter list on the first call. Adding the same assignment twice leaves
     * two entries.
     */
    public V1beta1TrialAssignment addParameterAssignmentsItem(V1beta1ParameterAssignment parameterAssignmentsItem) {
        if (this.parameterAssignments == null) {
            this.parameterAssignments = new ArrayList<>();
        }
        this.parameterAssignments.add(parameterAssignmentsItem);
        return this;
    }

   /**
     * Suggestion results with Trial parameters
     * @return parameterAssignments
    **/
    @javax.annotation.Nullable
    @ApiModelProperty(value = "Suggestion results with Trial parameters")
    public List<V1beta1ParameterAssignment> getParameterAssignments() {
        // The returned list is the stored one. Callers must check for null before iterating.
        return  parameterAssignments;
    }

    public void setParameterAssignments(List<V1beta1ParameterAssignment> parameterAssignments) {
        this.parameterAssignments = parameterAssignments;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            // Rejects null and any other runtime class, including subclasses, before the cast
            // below.
            return false;
        }
        V1beta1TrialAssignment v1beta1TrialAssignment = (V1beta1TrialAssignment) o;
        // Lists compare element by element in order. For example, assignments [a, b] and [b, a]
        // make two trials unequal, and a null list never equals an empty one.
        return Objects.equals(this.earlyStoppingRules, v1beta1TrialAssignment.earlyStoppingRules) &&
            Objects.equals(this.name, v1beta1TrialAssignment.name) &&
            Objects.equals(this.parameterAssignments, v1beta1TrialAssignment.parameterAssignments);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals.
        return Objects.hash(earlyStoppingRules, name, parameterAssignments);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class V1beta1TrialAssignment {\n");
        sb.append("    earlyStoppingRules: ").append(toIndentedString(earlyStoppingRules)).append("\n");
        sb.append("    name: ").append(toIndentedString(name)).append("\n");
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
        // Keeps nested values aligned by adding four spaces after each line break. For example, "e
        // {\n  v\n}" becomes "e {\n      v\n    }".
        return o.toString().replace("\n", "\n    ");
    }

}
