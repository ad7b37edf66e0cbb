/*
 * Groups a model's status into nested parts (copy counts, last failure details and revision
 * states) plus a transition status string, as a Gson-mapped data object that can be built by
 * chaining its setters. The nested parts are held by reference and start as null, so a reader must
 * check each getter's result before using it. transitionStatus starts as an empty string. equals
 * and hashCode pass through Objects to the nested objects' own equals and hashCode, and toString
 * nests their printed form one level deeper.
 */
package com.lannetra.server.kubeflow.kserve;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class V1beta1ModelStatus {
  /**
   * Stored as given, not copied, so later changes to the passed V1beta1ModelCopies show up through
   * this object.
   */
  @SerializedName("copies")
  private V1beta1ModelCopies copies = null;

  /**
   * Equality, hashing and printing of this field rest entirely on V1beta1FailureInfo's own equals,
   * hashCode and toString.
   */
  @SerializedName("lastFailureInfo")
  private V1beta1FailureInfo lastFailureInfo = null;

  @SerializedName("states")
  private V1beta1ModelRevisionStates states = null;

  /**
   * Starts as an empty string rather than null, so getTransitionStatus on a fresh instance returns
   * an empty string.
   */
  @SerializedName("transitionStatus")
  private String transitionStatus = "";


  /**
   * Returning this allows new V1beta1ModelStatus().copies(c).states(s).transitionStatus(t) to
   * build a full status in one expression.
   */
  public V1beta1ModelStatus copies(V1beta1ModelCopies copies) {
    this.copies = copies;
    return this;
  }

   /**
   * Model copy information of the predictor&#39;s model.
   * @return copies
  **/
  @ApiModelProperty("Model copy information of the predictor's model.")

  public V1beta1ModelCopies getCopies() {
    return copies;
  }

  public void setCopies(V1beta1ModelCopies copies) {
    this.copies = copies;
  }


  public V1beta1ModelStatus lastFailureInfo(V1beta1FailureInfo lastFailureInfo) {
    this.lastFailureInfo = lastFailureInfo;
    return this;
  }

   /**
   * Details of last failure, when load of target model is failed or blocked.
   * @return lastFailureInfo
  **/
  @ApiModelProperty("Details of last failure, when load of target model is failed or blocked.")

  public V1beta1FailureInfo getLastFailureInfo() {
    return lastFailureInfo;
  }

  public void setLastFailureInfo(V1beta1FailureInfo lastFailureInfo) {
    this.lastFailureInfo = lastFailureInfo;
  }


  public V1beta1ModelStatus states(V1beta1ModelRevisionStates states) {
    this.states = states;
    return this;
  }

   /**
   * State information of the predictor&#39;s model.
   * @return states
  **/
  @ApiModelProperty("State information of the predictor's model.")

  public V1beta1ModelRevisionStates getStates() {
    return states;
  }

  public void setStates(V1beta1ModelRevisionStates states) {
    this.states = states;
  }


  public V1beta1ModelStatus transitionStatus(String transitionStatus) {
    this.transitionStatus = transitionStatus;
    return this;
  }

   /**
   * Whether the available predictor endpoints reflect the current Spec or is in transition
   * @return transitionStatus
  **/
  @ApiModelProperty(required = true, value = "Whether the available predictor endpoints reflect the current Spec or is in transition")

  public String getTransitionStatus() {
    return transitionStatus;
  }

  public void setTransitionStatus(String transitionStatus) {
    this.transitionStatus = transitionStatus;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    V1beta1ModelStatus v1beta1ModelStatus = (V1beta1ModelStatus) o;
    // Nested objects are compared only through their own equals. V1beta1ModelCopies and
    // V1beta1ModelRevisionStates compare their fields by value, so separately built parts with
    // equal fields still match.
    return Objects.equals(this.copies, v1beta1ModelStatus.copies) &&
        Objects.equals(this.lastFailureInfo, v1beta1ModelStatus.lastFailureInfo) &&
        Objects.equals(this.states, v1beta1ModelStatus.states) &&
        Objects.equals(this.transitionStatus, v1beta1ModelStatus.transitionStatus);
  }

  @Override
  public int hashCode() {
    return Objects.hash(copies, lastFailureInfo, states, transitionStatus);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class V1beta1ModelStatus {\n");
    // A nested copies object prints its own multi-line block, and toIndentedString shifts its
    // inner lines four spaces right. Its fields then sit at eight spaces and its closing brace at
    // four, one level under the copies label.
    sb.append("    copies: ").append(toIndentedString(copies)).append("\n");
    sb.append("    lastFailureInfo: ").append(toIndentedString(lastFailureInfo)).append("\n");
    sb.append("    states: ").append(toIndentedString(states)).append("\n");
    sb.append("    transitionStatus: ").append(toIndentedString(transitionStatus)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Any nested part left null prints as the word null instead of a block.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
