/*
 * Carries two counts for a predictor's models: how many copies failed to load and how many are
 * currently loaded. It is a Gson-mapped data object with chaining setters, void setters and
 * getters. failedCopies starts at 0 while totalCopies starts at null, so a fresh instance reports
 * no failures but an unknown total. equals, hashCode and toString all use both counts.
 */
package com.lannetra.server.kubeflow.kserve;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class V1beta1ModelCopies {
  /**
   * Starts at 0 rather than null, so an instance built with new and never set reports zero
   * failures. The type is boxed, so a setter call can still store null.
   */
  @SerializedName("failedCopies")
  private Integer failedCopies = 0;

  /**
   * No initial value, so this is null until set. A caller must check for null before unboxing it
   * to int, because unboxing a null throws NullPointerException.
   */
  @SerializedName("totalCopies")
  private Integer totalCopies = null;


  public V1beta1ModelCopies failedCopies(Integer failedCopies) {
    this.failedCopies = failedCopies;
    return this;
  }

   /**
   * How many copies of this predictor&#39;s models failed to load recently
   * @return failedCopies
  **/
  @ApiModelProperty(required = true, value = "How many copies of this predictor's models failed to load recently")

  public Integer getFailedCopies() {
    return failedCopies;
  }

  public void setFailedCopies(Integer failedCopies) {
    this.failedCopies = failedCopies;
  }


  public V1beta1ModelCopies totalCopies(Integer totalCopies) {
    this.totalCopies = totalCopies;
    return this;
  }

   /**
   * Total number copies of this predictor&#39;s models that are currently loaded
   * @return totalCopies
  **/
  @ApiModelProperty("Total number copies of this predictor's models that are currently loaded")

  public Integer getTotalCopies() {
    return totalCopies;
  }

  public void setTotalCopies(Integer totalCopies) {
    this.totalCopies = totalCopies;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    V1beta1ModelCopies v1beta1ModelCopies = (V1beta1ModelCopies) o;
    // Compares the boxed counts by value through Objects.equals, not by reference, so two
    // separately parsed counts of 3 match.
    return Objects.equals(this.failedCopies, v1beta1ModelCopies.failedCopies) &&
        Objects.equals(this.totalCopies, v1beta1ModelCopies.totalCopies);
  }

  @Override
  public int hashCode() {
    return Objects.hash(failedCopies, totalCopies);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class V1beta1ModelCopies {\n");
    sb.append("    failedCopies: ").append(toIndentedString(failedCopies)).append("\n");
    sb.append("    totalCopies: ").append(toIndentedString(totalCopies)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A count left null prints as the word null, so an unset totalCopies can be told apart from a
    // total of zero.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
