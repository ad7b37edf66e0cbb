/*
 * Holds two model state strings, the active one and a target one, as a Gson-mapped data object.
 * The API annotation lists Pending, Standby, Loading, Loaded and FailedToLoad as active states,
 * but no setter checks a value against that set. activeModelState starts as an empty string and
 * targetModelState as null. A fresh instance therefore returns an empty string for the active
 * state until a caller stores something else, while the target stays null until set.
 */
package com.lannetra.server.kubeflow.kserve;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class V1beta1ModelRevisionStates {
  @SerializedName("activeModelState")
  private String activeModelState = "";

  /**
   * No initial value: null means no target state has been set.
   */
  @SerializedName("targetModelState")
  private String targetModelState = null;


  public V1beta1ModelRevisionStates activeModelState(String activeModelState) {
    this.activeModelState = activeModelState;
    return this;
  }

   /**
   * High level state string: Pending, Standby, Loading, Loaded, FailedToLoad
   * @return activeModelState
  **/
  @ApiModelProperty(required = true, value = "High level state string: Pending, Standby, Loading, Loaded, FailedToLoad")

  public String getActiveModelState() {
    return activeModelState;
  }

  public void setActiveModelState(String activeModelState) {
    this.activeModelState = activeModelState;
  }


  public V1beta1ModelRevisionStates targetModelState(String targetModelState) {
    this.targetModelState = targetModelState;
    return this;
  }

   /**
   * Get targetModelState
   * @return targetModelState
  **/
  @ApiModelProperty("")

  public String getTargetModelState() {
    return targetModelState;
  }

  public void setTargetModelState(String targetModelState) {
    this.targetModelState = targetModelState;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    V1beta1ModelRevisionStates v1beta1ModelRevisionStates = (V1beta1ModelRevisionStates) o;
    // An empty active state and a null one do not match here, since Objects.equals compares an
    // empty string and null as different.
    return Objects.equals(this.activeModelState, v1beta1ModelRevisionStates.activeModelState) &&
        Objects.equals(this.targetModelState, v1beta1ModelRevisionStates.targetModelState);
  }

  @Override
  public int hashCode() {
    return Objects.hash(activeModelState, targetModelState);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class V1beta1ModelRevisionStates {\n");
    // An empty active state prints as nothing after its label, while a null target prints as the
    // word null.
    sb.append("    activeModelState: ").append(toIndentedString(activeModelState)).append("\n");
    sb.append("    targetModelState: ").append(toIndentedString(targetModelState)).append("\n");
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
