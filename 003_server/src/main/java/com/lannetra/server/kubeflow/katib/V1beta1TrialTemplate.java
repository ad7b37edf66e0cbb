/*
 * Models a trial template as a Gson-mapped data object with Swagger property descriptions, using
 * the same pattern as the other model classes. Each property can be assigned through a chaining
 * method that returns this or through a void setter, and read back through a getter. In every case
 * the stored reference is the one passed in, with no copy. trialParameters and primaryPodLabels
 * also have item methods that create their collection on first use. equals, hashCode and toString
 * walk the same eight fields in the same order.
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
 * TrialTemplate describes structure of trial template
 */
@ApiModel(description = "TrialTemplate describes structure of trial template")

public class V1beta1TrialTemplate {
  public static final String SERIALIZED_NAME_CONFIG_MAP = "configMap";
  @SerializedName(SERIALIZED_NAME_CONFIG_MAP)
  private V1beta1ConfigMapSource configMap;

  public static final String SERIALIZED_NAME_FAILURE_CONDITION = "failureCondition";
  @SerializedName(SERIALIZED_NAME_FAILURE_CONDITION)
  private String failureCondition;

  public static final String SERIALIZED_NAME_PRIMARY_CONTAINER_NAME = "primaryContainerName";
  @SerializedName(SERIALIZED_NAME_PRIMARY_CONTAINER_NAME)
  private String primaryContainerName;

  /**
   * Starts as null, so a template with no labels has no map at all. With Gson's default settings a
   * null field is left out of the serialized JSON.
   */
  public static final String SERIALIZED_NAME_PRIMARY_POD_LABELS = "primaryPodLabels";
  @SerializedName(SERIALIZED_NAME_PRIMARY_POD_LABELS)
  private Map<String, String> primaryPodLabels = null;

  /**
   * Boxed Boolean: null stands for unset and stays distinct from an explicit false.
   */
  public static final String SERIALIZED_NAME_RETAIN = "retain";
  @SerializedName(SERIALIZED_NAME_RETAIN)
  private Boolean retain;

  public static final String SERIALIZED_NAME_SUCCESS_CONDITION = "successCondition";
  @SerializedName(SERIALIZED_NAME_SUCCESS_CONDITION)
  private String successCondition;

  public static final String SERIALIZED_NAME_TRIAL_PARAMETERS = "trialParameters";
  @SerializedName(SERIALIZED_NAME_TRIAL_PARAMETERS)
  private List<V1beta1TrialParameterSpec> trialParameters = null;

  /**
   * Declared as Object so it can carry an arbitrary JSON structure. When Gson deserializes it, the
   * result is made of generic maps and lists rather than a typed model.
   */
  public static final String SERIALIZED_NAME_TRIAL_SPEC = "trialSpec";
  @SerializedName(SERIALIZED_NAME_TRIAL_SPEC)
  private Object trialSpec = null;


  /**
   * Chaining setter: it assigns the value and returns this, so several properties can be set in
   * one expression.
   */
  public V1beta1TrialTemplate configMap(V1beta1ConfigMapSource configMap) {
    this.configMap = configMap;
    return this;
  }

   /**
   * Get configMap
   * @return configMap
  **/
  @Nullable
  @ApiModelProperty("")

  public V1beta1ConfigMapSource getConfigMap() {
    return configMap;
  }


  public void setConfigMap(V1beta1ConfigMapSource configMap) {
    this.configMap = configMap;
  }


  public V1beta1TrialTemplate failureCondition(String failureCondition) {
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


  public V1beta1TrialTemplate primaryContainerName(String primaryContainerName) {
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


  public V1beta1TrialTemplate primaryPodLabels(Map<String, String> primaryPodLabels) {
    this.primaryPodLabels = primaryPodLabels;
    return this;
  }

  /**
   * Lazily creates the HashMap when it is null, then stores the pair. A repeated key overwrites
   * the earlier value instead of adding a second entry.
   */
  public V1beta1TrialTemplate putPrimaryPodLabelsItem(String key, String primaryPodLabelsItem) {
    if (this.primaryPodLabels == null) {
      this.primaryPodLabels = new HashMap<>();
    }
    this.primaryPodLabels.put(key, primaryPodLabelsItem);
    return this;
  }

   /**
   * Labels that determines if pod needs to be injected by Katib sidecar container. If PrimaryPodLabels is omitted, metrics collector wraps all Trial&#39;s pods.
   * @return primaryPodLabels
  **/
  @Nullable
  @ApiModelProperty("Labels that determines if pod needs to be injected by Katib sidecar container. If PrimaryPodLabels is omitted, metrics collector wraps all Trial's pods.")

  public Map<String, String> getPrimaryPodLabels() {
    // Returns the live map or null. Edits made through the result change this template directly.
    return primaryPodLabels;
  }


  public void setPrimaryPodLabels(Map<String, String> primaryPodLabels) {
    this.primaryPodLabels = primaryPodLabels;
  }


  public V1beta1TrialTemplate retain(Boolean retain) {
    this.retain = retain;
    return this;
  }

   /**
   * Retain indicates that trial resources must be not cleanup
   * @return retain
  **/
  @Nullable
  @ApiModelProperty("Retain indicates that trial resources must be not cleanup")

  public Boolean getRetain() {
    return retain;
  }


  public void setRetain(Boolean retain) {
    this.retain = retain;
  }


  public V1beta1TrialTemplate successCondition(String successCondition) {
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


  public V1beta1TrialTemplate trialParameters(List<V1beta1TrialParameterSpec> trialParameters) {
    this.trialParameters = trialParameters;
    return this;
  }

  /**
   * Creates the ArrayList on the first add so a fresh template accepts items. After that, items
   * are appended in order, and duplicates and nulls are kept.
   */
  public V1beta1TrialTemplate addTrialParametersItem(V1beta1TrialParameterSpec trialParametersItem) {
    if (this.trialParameters == null) {
      this.trialParameters = new ArrayList<>();
    }
    this.trialParameters.add(trialParametersItem);
    return this;
  }

   /**
   * List of parameters that are used in trial template
   * @return trialParameters
  **/
  @Nullable
  @ApiModelProperty("List of parameters that are used in trial template")

  public List<V1beta1TrialParameterSpec> getTrialParameters() {
    // Gives back the stored list itself, not a copy, and returns null when nothing was set or
    // added.
    return trialParameters;
  }


  public void setTrialParameters(List<V1beta1TrialParameterSpec> trialParameters) {
    this.trialParameters = trialParameters;
  }


  public V1beta1TrialTemplate trialSpec(Object trialSpec) {
    this.trialSpec = trialSpec;
    return this;
  }

   /**
   * Get trialSpec
   * @return trialSpec
  **/
  @Nullable
  @ApiModelProperty("")

  public Object getTrialSpec() {
    return trialSpec;
  }


  public void setTrialSpec(Object trialSpec) {
    this.trialSpec = trialSpec;
  }


  /**
   * Value equality over all eight fields. It first short-circuits on identity, then rejects null
   * and any object whose runtime class differs, so subclasses never match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    V1beta1TrialTemplate v1beta1TrialTemplate = (V1beta1TrialTemplate) o;
    // An unset collection and an empty one compare unequal. For example, a template with
    // trialParameters null differs from one after trialParameters(new ArrayList<>()).
    return Objects.equals(this.configMap, v1beta1TrialTemplate.configMap) &&
        Objects.equals(this.failureCondition, v1beta1TrialTemplate.failureCondition) &&
        Objects.equals(this.primaryContainerName, v1beta1TrialTemplate.primaryContainerName) &&
        Objects.equals(this.primaryPodLabels, v1beta1TrialTemplate.primaryPodLabels) &&
        Objects.equals(this.retain, v1beta1TrialTemplate.retain) &&
        Objects.equals(this.successCondition, v1beta1TrialTemplate.successCondition) &&
        Objects.equals(this.trialParameters, v1beta1TrialTemplate.trialParameters) &&
        Objects.equals(this.trialSpec, v1beta1TrialTemplate.trialSpec);
  }

  @Override
  public int hashCode() {
    // Built from the same fields as equals, so equal templates hash alike. Changing a stored list
    // or map afterwards changes the hash code.
    return Objects.hash(configMap, failureCondition, primaryContainerName, primaryPodLabels, retain, successCondition, trialParameters, trialSpec);
  }

  @Override
  public String toString() {
    // Produces a block headed "class V1beta1TrialTemplate {" with one four-space-indented line per
    // field. toIndentedString keeps multi-line nested values aligned under their labels.
    StringBuilder sb = new StringBuilder();
    sb.append("class V1beta1TrialTemplate {\n");
    sb.append("    configMap: ").append(toIndentedString(configMap)).append("\n");
    sb.append("    failureCondition: ").append(toIndentedString(failureCondition)).append("\n");
    sb.append("    primaryContainerName: ").append(toIndentedString(primaryContainerName)).append("\n");
    sb.append("    primaryPodLabels: ").append(toIndentedString(primaryPodLabels)).append("\n");
    sb.append("    retain: ").append(toIndentedString(retain)).append("\n");
    sb.append("    successCondition: ").append(toIndentedString(successCondition)).append("\n");
    sb.append("    trialParameters: ").append(toIndentedString(trialParameters)).append("\n");
    sb.append("    trialSpec: ").append(toIndentedString(trialSpec)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Null fields print as the text null, which avoids calling toString on a missing value.
    if (o == null) {
      return "null";
    }
    // Every newline gains four following spaces. For example "x\ny" becomes "x\n    y", indenting
    // all lines after the first.
    return o.toString().replace("\n", "\n    ");
  }

}
