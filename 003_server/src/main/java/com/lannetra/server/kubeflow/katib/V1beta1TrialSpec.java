/*
 * Holds the specification of a single trial as a plain data object that Gson reads from and writes
 * to JSON, with Swagger annotations describing each property. Every property has three access
 * paths: a fluent method that assigns and returns this for chaining, a getter, and a void setter.
 * Each setter and fluent method stores the exact reference it is given, and each getter hands that
 * same reference back. Two collection properties also have add methods, and the label map has a
 * put method. equals, hashCode and toString all cover the same ten fields, so two specs built the
 * same way compare equal and print alike.
 */
package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * TrialSpec is the specification of a Trial.
 */
@ApiModel(description = "TrialSpec is the specification of a Trial.")

public class V1beta1TrialSpec {
  public static final String SERIALIZED_NAME_EARLY_STOPPING_RULES = "earlyStoppingRules";
  @SerializedName(SERIALIZED_NAME_EARLY_STOPPING_RULES)
  private List<V1beta1EarlyStoppingRule> earlyStoppingRules = null;

  public static final String SERIALIZED_NAME_FAILURE_CONDITION = "failureCondition";
  @SerializedName(SERIALIZED_NAME_FAILURE_CONDITION)
  private String failureCondition;

  public static final String SERIALIZED_NAME_METRICS_COLLECTOR = "metricsCollector";
  @SerializedName(SERIALIZED_NAME_METRICS_COLLECTOR)
  private V1beta1MetricsCollectorSpec metricsCollector;

  public static final String SERIALIZED_NAME_OBJECTIVE = "objective";
  @SerializedName(SERIALIZED_NAME_OBJECTIVE)
  private V1beta1ObjectiveSpec objective;

  /**
   * Unlike the other collections here, this list starts as an empty ArrayList rather than null. A
   * freshly built spec therefore returns a non-null list from getParameterAssignments, and
   * addParameterAssignmentsItem works without any setup.
   */
  public static final String SERIALIZED_NAME_PARAMETER_ASSIGNMENTS = "parameterAssignments";
  @SerializedName(SERIALIZED_NAME_PARAMETER_ASSIGNMENTS)
  private List<V1beta1ParameterAssignment> parameterAssignments = new ArrayList<>();

  public static final String SERIALIZED_NAME_PRIMARY_CONTAINER_NAME = "primaryContainerName";
  @SerializedName(SERIALIZED_NAME_PRIMARY_CONTAINER_NAME)
  private String primaryContainerName;

  public static final String SERIALIZED_NAME_PRIMARY_POD_LABELS = "primaryPodLabels";
  @SerializedName(SERIALIZED_NAME_PRIMARY_POD_LABELS)
  private Map<String, String> primaryPodLabels = null;

  /**
   * Boxed Boolean, so null means the value was never set, which is a different state from false.
   */
  public static final String SERIALIZED_NAME_RETAIN_RUN = "retainRun";
  @SerializedName(SERIALIZED_NAME_RETAIN_RUN)
  private Boolean retainRun;

  /**
   * Typed as Object so it can hold any JSON value. When Gson reads into an Object field it builds
   * nested maps, lists, strings, numbers and booleans rather than a typed class.
   */
  public static final String SERIALIZED_NAME_RUN_SPEC = "runSpec";
  @SerializedName(SERIALIZED_NAME_RUN_SPEC)
  private Object runSpec = null;

  public static final String SERIALIZED_NAME_SUCCESS_CONDITION = "successCondition";
  @SerializedName(SERIALIZED_NAME_SUCCESS_CONDITION)
  private String successCondition;


  /**
   * Fluent form of the setter. It keeps the caller's list itself, so later changes the caller
   * makes to that list show up in this spec.
   */
  public V1beta1TrialSpec earlyStoppingRules(List<V1beta1EarlyStoppingRule> earlyStoppingRules) {
    this.earlyStoppingRules = earlyStoppingRules;
    return this;
  }

  /**
   * Creates the ArrayList on first use when the field is still null, so chained adds work on a
   * fresh spec. Items are appended in call order, and duplicates or null items are kept as given.
   */
  public V1beta1TrialSpec addEarlyStoppingRulesItem(V1beta1EarlyStoppingRule earlyStoppingRulesItem) {
    if (this.earlyStoppingRules == null) {
      this.earlyStoppingRules = new ArrayList<>();
    }
    this.earlyStoppingRules.add(earlyStoppingRulesItem);
    return this;
  }

   /**
   * Rules for early stopping techniques. Each rule should be met to early stop Trial.
   * @return earlyStoppingRules
  **/
  @Nullable
  @ApiModelProperty("Rules for early stopping techniques. Each rule should be met to early stop Trial.")

  public List<V1beta1EarlyStoppingRule> getEarlyStoppingRules() {
    // Returns the stored list itself, or null if none was set. Mutating the result changes this
    // spec and therefore its equals and hashCode.
    return earlyStoppingRules;
  }


  public void setEarlyStoppingRules(List<V1beta1EarlyStoppingRule> earlyStoppingRules) {
    this.earlyStoppingRules = earlyStoppingRules;
  }


  public V1beta1TrialSpec failureCondition(String failureCondition) {
    this.failureCondition = failureCondition;
    return this;
  }

   /**
   * Condition when trial custom resource is failed. Condition must be in GJSON format, ref https://github.com/tidwall/gjson. For example for BatchJob: status.conditions.#(type==\&quot;Failed\&quot;)#|#(status==\&quot;True\&quot;)#
   * @return failureCondition
  **/
  @Nullable
  @ApiModelProperty("Condition when trial custom resource is failed. Condition must be in GJSON format, ref https://github.com/tidwall/gjson. For example for BatchJob: status.conditions.#(type==\"Failed\")#|#(status==\"True\")#")

  public String getFailureCondition() {
    return failureCondition;
  }


  public void setFailureCondition(String failureCondition) {
    this.failureCondition = failureCondition;
  }


  public V1beta1TrialSpec metricsCollector(V1beta1MetricsCollectorSpec metricsCollector) {
    this.metricsCollector = metricsCollector;
    return this;
  }

   /**
   * Get metricsCollector
   * @return metricsCollector
  **/
  @Nullable
  @ApiModelProperty("")

  public V1beta1MetricsCollectorSpec getMetricsCollector() {
    return metricsCollector;
  }


  public void setMetricsCollector(V1beta1MetricsCollectorSpec metricsCollector) {
    this.metricsCollector = metricsCollector;
  }


  public V1beta1TrialSpec objective(V1beta1ObjectiveSpec objective) {
    this.objective = objective;
    return this;
  }

   /**
   * Get objective
   * @return objective
  **/
  @Nullable
  @ApiModelProperty("")

  public V1beta1ObjectiveSpec getObjective() {
    return objective;
  }


  public void setObjective(V1beta1ObjectiveSpec objective) {
    this.objective = objective;
  }


  public V1beta1TrialSpec parameterAssignments(List<V1beta1ParameterAssignment> parameterAssignments) {
    this.parameterAssignments = parameterAssignments;
    return this;
  }

  /**
   * Unlike addEarlyStoppingRulesItem, this does not create the list when it is missing. It relies
   * on the field's initial empty list, so after parameterAssignments(null) or
   * setParameterAssignments(null) this call throws NullPointerException.
   */
  public V1beta1TrialSpec addParameterAssignmentsItem(V1beta1ParameterAssignment parameterAssignmentsItem) {
    this.parameterAssignments.add(parameterAssignmentsItem);
    return this;
  }

   /**
   * Key-value pairs for hyperparameters and assignment values.
   * @return parameterAssignments
  **/
  @ApiModelProperty(required = true, value = "Key-value pairs for hyperparameters and assignment values.")

  public List<V1beta1ParameterAssignment> getParameterAssignments() {
    return parameterAssignments;
  }


  public void setParameterAssignments(List<V1beta1ParameterAssignment> parameterAssignments) {
    this.parameterAssignments = parameterAssignments;
  }


  public V1beta1TrialSpec primaryContainerName(String primaryContainerName) {
    this.primaryContainerName = primaryContainerName;
    return this;
  }

   /**
   * Name of training container where actual model training is running
   * @return primaryContainerName
  **/
  @Nullable
  @ApiModelProperty("Name of training container where actual model training is running")

  public String getPrimaryContainerName() {
    return primaryContainerName;
  }


  public void setPrimaryContainerName(String primaryContainerName) {
    this.primaryContainerName = primaryContainerName;
  }


  public V1beta1TrialSpec primaryPodLabels(Map<String, String> primaryPodLabels) {
    this.primaryPodLabels = primaryPodLabels;
    return this;
  }

  /**
   * Creates a HashMap on first use. Putting a key that is already present replaces its old value,
   * so the map keeps one value per key.
   */
  public V1beta1TrialSpec putPrimaryPodLabelsItem(String key, String primaryPodLabelsItem) {
    if (this.primaryPodLabels == null) {
      this.primaryPodLabels = new HashMap<>();
    }
    this.primaryPodLabels.put(key, primaryPodLabelsItem);
    return this;
  }

   /**
   * Label that determines if pod needs to be injected by Katib sidecar container
   * @return primaryPodLabels
  **/
  @Nullable
  @ApiModelProperty("Label that determines if pod needs to be injected by Katib sidecar container")

  public Map<String, String> getPrimaryPodLabels() {
    return primaryPodLabels;
  }


  public void setPrimaryPodLabels(Map<String, String> primaryPodLabels) {
    this.primaryPodLabels = primaryPodLabels;
  }


  /**
   * Passing null clears the setting back to unset, which getRetainRun then reports as null rather
   * than false.
   */
  public V1beta1TrialSpec retainRun(Boolean retainRun) {
    this.retainRun = retainRun;
    return this;
  }

   /**
   * Whether to retain the trial run object after completed.
   * @return retainRun
  **/
  @Nullable
  @ApiModelProperty("Whether to retain the trial run object after completed.")

  public Boolean getRetainRun() {
    return retainRun;
  }


  public void setRetainRun(Boolean retainRun) {
    this.retainRun = retainRun;
  }


  public V1beta1TrialSpec runSpec(Object runSpec) {
    this.runSpec = runSpec;
    return this;
  }

   /**
   * Get runSpec
   * @return runSpec
  **/
  @Nullable
  @ApiModelProperty("")

  public Object getRunSpec() {
    return runSpec;
  }


  public void setRunSpec(Object runSpec) {
    this.runSpec = runSpec;
  }


  public V1beta1TrialSpec successCondition(String successCondition) {
    this.successCondition = successCondition;
    return this;
  }

   /**
   * Condition when trial custom resource is succeeded. Condition must be in GJSON format, ref https://github.com/tidwall/gjson. For example for BatchJob: status.conditions.#(type==\&quot;Complete\&quot;)#|#(status==\&quot;True\&quot;)#
   * @return successCondition
  **/
  @Nullable
  @ApiModelProperty("Condition when trial custom resource is succeeded. Condition must be in GJSON format, ref https://github.com/tidwall/gjson. For example for BatchJob: status.conditions.#(type==\"Complete\")#|#(status==\"True\")#")

  public String getSuccessCondition() {
    return successCondition;
  }


  public void setSuccessCondition(String successCondition) {
    this.successCondition = successCondition;
  }


  /**
   * Compares by value across all ten fields, after two quick checks for identity and for the exact
   * class.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass rather than instanceof, so an instance of a subclass never equals an instance of
    // this class, even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    V1beta1TrialSpec v1beta1TrialSpec = (V1beta1TrialSpec) o;
    // Null and empty collections are not equal here. For example, one spec whose
    // earlyStoppingRules is null and another holding an empty list compare as different, because
    // Objects.equals(null, []) is false.
    return Objects.equals(this.earlyStoppingRules, v1beta1TrialSpec.earlyStoppingRules) &&
        Objects.equals(this.failureCondition, v1beta1TrialSpec.failureCondition) &&
        Objects.equals(this.metricsCollector, v1beta1TrialSpec.metricsCollector) &&
        Objects.equals(this.objective, v1beta1TrialSpec.objective) &&
        Objects.equals(this.parameterAssignments, v1beta1TrialSpec.parameterAssignments) &&
        Objects.equals(this.primaryContainerName, v1beta1TrialSpec.primaryContainerName) &&
        Objects.equals(this.primaryPodLabels, v1beta1TrialSpec.primaryPodLabels) &&
        Objects.equals(this.retainRun, v1beta1TrialSpec.retainRun) &&
        Objects.equals(this.runSpec, v1beta1TrialSpec.runSpec) &&
        Objects.equals(this.successCondition, v1beta1TrialSpec.successCondition);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, so equal specs get equal hash codes. Mutating a
    // stored list changes the hash, so a spec used as a HashMap key or set member should not have
    // its lists changed afterwards.
    return Objects.hash(earlyStoppingRules, failureCondition, metricsCollector, objective, parameterAssignments, primaryContainerName, primaryPodLabels, retainRun, runSpec, successCondition);
  }

  @Override
  public String toString() {
    // Prints one line per field, each indented four spaces inside a "class V1beta1TrialSpec { ...
    // }" block. Nested values go through toIndentedString so that their own lines nest one level
    // deeper.
    StringBuilder sb = new StringBuilder();
    sb.append("class V1beta1TrialSpec {\n");
    sb.append("    earlyStoppingRules: ").append(toIndentedString(earlyStoppingRules)).append("\n");
    sb.append("    failureCondition: ").append(toIndentedString(failureCondition)).append("\n");
    sb.append("    metricsCollector: ").append(toIndentedString(metricsCollector)).append("\n");
    sb.append("    objective: ").append(toIndentedString(objective)).append("\n");
    sb.append("    parameterAssignments: ").append(toIndentedString(parameterAssignments)).append("\n");
    sb.append("    primaryContainerName: ").append(toIndentedString(primaryContainerName)).append("\n");
    sb.append("    primaryPodLabels: ").append(toIndentedString(primaryPodLabels)).append("\n");
    sb.append("    retainRun: ").append(toIndentedString(retainRun)).append("\n");
    sb.append("    runSpec: ").append(toIndentedString(runSpec)).append("\n");
    sb.append("    successCondition: ").append(toIndentedString(successCondition)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A missing field prints as the text null instead of throwing on o.toString().
    if (o == null) {
      return "null";
    }
    // Adds four spaces after every newline, so each line of a nested value except the first is
    // pushed in. For example "a\nb" becomes "a\n    b", which lines up under the field label.
    return o.toString().replace("\n", "\n    ");
  }

}
