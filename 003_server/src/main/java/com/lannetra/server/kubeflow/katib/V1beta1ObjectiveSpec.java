/*
 * Describes the objective of an experiment as a Gson-mapped bean: the metric to optimize, the
 * optimization type, an optional goal, extra metric names to collect and metric strategies. Each
 * field is stored under the JSON key held in its SERIALIZED_NAME constant. Each field can be set
 * by a chaining method that returns this or by a void setter, and the two list fields can also
 * grow one item at a time. equals, hashCode and toString all use the same five fields, so any
 * change to the field set has to be made in all three.
 */
package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * ObjectiveSpec represents Experiment&#39;s objective specification.
 */
@ApiModel(description = "ObjectiveSpec represents Experiment's objective specification.")
public class V1beta1ObjectiveSpec {
    
    public static final String SERIALIZED_NAME_ADDITIONAL_METRIC_NAMES = "additionalMetricNames";
    @SerializedName(SERIALIZED_NAME_ADDITIONAL_METRIC_NAMES)
    private List<String> additionalMetricNames = null;

    public static final String SERIALIZED_NAME_GOAL = "goal";
    @SerializedName(SERIALIZED_NAME_GOAL)
    private Double goal;

    public static final String SERIALIZED_NAME_METRIC_STRATEGIES = "metricStrategies";
    @SerializedName(SERIALIZED_NAME_METRIC_STRATEGIES)
    private List<V1beta1MetricStrategy> metricStrategies = null;

    public static final String SERIALIZED_NAME_OBJECTIVE_METRIC_NAME = "objectiveMetricName";
    @SerializedName(SERIALIZED_NAME_OBJECTIVE_METRIC_NAME)
    private String objectiveMetricName;

    public static final String SERIALIZED_NAME_TYPE = "type";
    @SerializedName(SERIALIZED_NAME_TYPE)
    private String type;

    public V1beta1ObjectiveSpec additionalMetricNames(List<String> additionalMetricNames) {
        this.additionalMetricNames = additionalMetricNames;
        return this;
    }

    /**
     * Lazily creates the list on the first call, so chained calls such as
     * addAdditionalMetricNamesItem("loss").addAdditionalMetricNamesItem("acc") on a fresh instance
     * yield a two-element list in that order. Duplicate names are appended again, not merged.
     */
    public V1beta1ObjectiveSpec addAdditionalMetricNamesItem(String additionalMetricNamesItem) {
        if (this.additionalMetricNames == null) {
            this.additionalMetricNames = new ArrayList<>();
        }
        this.additionalMetricNames.add(additionalMetricNamesItem);
        return this;
    }

   /**
     * AdditionalMetricNames represents metrics that should be collected from Trials. This can be empty if we only care about the objective metric. Note: If we adopt a push instead of pull mechanism, this can be omitted completely.
     * @return additionalMetricNames
    **/
    @javax.annotation.Nullable
    @ApiModelProperty(value = "AdditionalMetricNames represents metrics that should be collected from Trials. This can be empty if we only care about the objective metric. Note: If we adopt a push instead of pull mechanism, this can be omitted completely.")
    public List<String> getAdditionalMetricNames() {
        // Returns the stored list itself, so changes made through the returned reference alter
        // this object and its equality and hash code.
        return  additionalMetricNames;
    }

    public void setAdditionalMetricNames(List<String> additionalMetricNames) {
        this.additionalMetricNames = additionalMetricNames;
    }

    /**
     * Accepts null, which clears a previously set goal.
     */
    public V1beta1ObjectiveSpec goal(Double goal) {
        this.goal = goal;
        return this;
    }

   /**
     * Goal is the Experiment&#39;s objective goal that should be reached. In case of empty goal, Experiment is running until MaxTrialCount &#x3D; TrialsSucceeded.
     * @return goal
    **/
    @javax.annotation.Nullable
    @ApiModelProperty(value = "Goal is the Experiment's objective goal that should be reached. In case of empty goal, Experiment is running until MaxTrialCount = TrialsSucceeded.")
    public Double getGoal() {
        return  goal;
    }

    public void setGoal(Double goal) {
        this.goal = goal;
    }

    public V1beta1ObjectiveSpec metricStrategies(List<V1beta1MetricStrategy> metricStrategies) {
        this.metricStrategies = metricStrategies;
        return this;
    }

    /**
     * Works like the other add methods: it creates the list on the first call, then appends,
     * keeping insertion order and duplicates.
     */
    public V1beta1ObjectiveSpec addMetricStrategiesItem(V1beta1MetricStrategy metricStrategiesItem) {
        if (this.metricStrategies == null) {
            this.metricStrategies = new ArrayList<>();
        }
        this.metricStrategies.add(metricStrategiesItem);
        return this;
    }

   /**
     * MetricStrategies defines various rules (min, max or latest) to extract metrics values. This field is allowed to missing, experiment defaulter (webhook) will fill it.
     * @return metricStrategies
    **/
    @javax.annotation.Nullable
    @ApiModelProperty(value = "MetricStrategies defines various rules (min, max or latest) to extract metrics values. This field is allowed to missing, experiment defaulter (webhook) will fill it.")
    public List<V1beta1MetricStrategy> getMetricStrategies() {
        return  metricStrategies;
    }

    public void setMetricStrategies(List<V1beta1MetricStrategy> metricStrategies) {
        this.metricStrategies = metricStrategies;
    }

    public V1beta1ObjectiveSpec objectiveMetricName(String objectiveMetricName) {
        this.objectiveMetricName = objectiveMetricName;
        return this;
    }

   /**
     * ObjectiveMetricName represents primary Experiment&#39;s metric to optimize.
     * @return objectiveMetricName
    **/
    @javax.annotation.Nullable
    @ApiModelProperty(value = "ObjectiveMetricName represents primary Experiment's metric to optimize.")
    public String getObjectiveMetricName() {
        return  objectiveMetricName;
    }

    public void setObjectiveMetricName(String objectiveMetricName) {
        this.objectiveMetricName = objectiveMetricName;
    }

    /**
     * Takes any string without checking it against a fixed set of values.
     */
    public V1beta1ObjectiveSpec type(String type) {
        this.type = type;
        return this;
    }

   /**
     * Type for Experiment optimization.
     * @return type
    **/
    @javax.annotation.Nullable
    @ApiModelProperty(value = "Type for Experiment optimization.")
    public String getType() {
        return  type;
    }

    public void setType(String type) {
        this.type = type;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass comparison means a subclass instance never equals a plain instance, even with
        // identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        V1beta1ObjectiveSpec v1beta1ObjectiveSpec = (V1beta1ObjectiveSpec) o;
        // Goal is compared with Double.equals through Objects.equals, so two NaN goals count as
        // equal while 0.0 and -0.0 do not. The list fields compare element by element in order, so
        // the same names in a different order make the specs unequal.
        return Objects.equals(this.additionalMetricNames, v1beta1ObjectiveSpec.additionalMetricNames) &&
            Objects.equals(this.goal, v1beta1ObjectiveSpec.goal) &&
            Objects.equals(this.metricStrategies, v1beta1ObjectiveSpec.metricStrategies) &&
            Objects.equals(this.objectiveMetricName, v1beta1ObjectiveSpec.objectiveMetricName) &&
            Objects.equals(this.type, v1beta1ObjectiveSpec.type);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal specs always share a hash
        // code. Mutating a list after the spec is put in a HashSet changes the hash code and can
        // make the spec unfindable there.
        return Objects.hash(additionalMetricNames, goal, metricStrategies, objectiveMetricName, type);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class V1beta1ObjectiveSpec {\n");
        sb.append("    additionalMetricNames: ").append(toIndentedString(additionalMetricNames)).append("\n");
        // A goal of 0.99 prints as "0.99", and an unset goal prints as the word null.
        sb.append("    goal: ").append(toIndentedString(goal)).append("\n");
        sb.append("    metricStrategies: ").append(toIndentedString(metricStrategies)).append("\n");
        sb.append("    objectiveMetricName: ").append(toIndentedString(objectiveMetricName)).append("\n");
        sb.append("    type: ").append(toIndentedString(type)).append("\n");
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
        // Shifts each following line of a nested value four spaces right. For example, "b {\n
        // y\n}" becomes "b {\n      y\n    }".
        return o.toString().replace("\n", "\n    ");
    }

}
