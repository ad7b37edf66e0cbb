/*
 * Describes a predictor runtime as a Gson-mapped data object: an image name, default image
 * versions for CPU and GPU, a default request timeout, whether multi-model serving is supported,
 * and the list of frameworks it can run. The scalar fields start as null. The framework list
 * starts as an empty ArrayList, so items can be appended one at a time without creating a list
 * first. Every field can be set through a chaining method or a void setter and read by a getter,
 * and none of these validate input. equals, hashCode and toString each cover all six fields.
 */
package com.lannetra.server.kubeflow.kserve;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class V1beta1PredictorConfig {
  /**
   * The SERIALIZED_NAME constants are the JSON keys Gson reads and writes. Renaming a Java field
   * leaves the JSON key unchanged as long as its annotation keeps the constant.
   */
  public static final String SERIALIZED_NAME_DEFAULT_GPU_IMAGE_VERSION = "defaultGpuImageVersion";
  @SerializedName(SERIALIZED_NAME_DEFAULT_GPU_IMAGE_VERSION)
  private String defaultGpuImageVersion;

  public static final String SERIALIZED_NAME_DEFAULT_IMAGE_VERSION = "defaultImageVersion";
  @SerializedName(SERIALIZED_NAME_DEFAULT_IMAGE_VERSION)
  private String defaultImageVersion;

  public static final String SERIALIZED_NAME_DEFAULT_TIMEOUT = "defaultTimeout";
  /**
   * The timeout is held as text. Nothing here parses or checks it, so any conversion to a number
   * happens in the caller.
   */
  @SerializedName(SERIALIZED_NAME_DEFAULT_TIMEOUT)
  private String defaultTimeout;

  public static final String SERIALIZED_NAME_IMAGE = "image";
  @SerializedName(SERIALIZED_NAME_IMAGE)
  private String image;

  public static final String SERIALIZED_NAME_MULTI_MODEL_SERVER = "multiModelServer";
  /**
   * Boxed Boolean, so three states exist: true, false, and null for not set. Unboxing a null into
   * boolean throws NullPointerException.
   */
  @SerializedName(SERIALIZED_NAME_MULTI_MODEL_SERVER)
  private Boolean multiModelServer;

  public static final String SERIALIZED_NAME_SUPPORTED_FRAMEWORKS = "supportedFrameworks";
  /**
   * Starts as an empty, mutable ArrayList so that addSupportedFrameworksItem works on a fresh
   * instance.
   */
  @SerializedName(SERIALIZED_NAME_SUPPORTED_FRAMEWORKS)
  private List<String> supportedFrameworks = new ArrayList<>();


  public V1beta1PredictorConfig defaultGpuImageVersion(String defaultGpuImageVersion) {
    this.defaultGpuImageVersion = defaultGpuImageVersion;
    return this;
  }

   /**
   * default predictor docker image version on gpu
   * @return defaultGpuImageVersion
  **/
  @ApiModelProperty(required = true, value = "default predictor docker image version on gpu")

  public String getDefaultGpuImageVersion() {
    return defaultGpuImageVersion;
  }

  public void setDefaultGpuImageVersion(String defaultGpuImageVersion) {
    this.defaultGpuImageVersion = defaultGpuImageVersion;
  }


  public V1beta1PredictorConfig defaultImageVersion(String defaultImageVersion) {
    this.defaultImageVersion = defaultImageVersion;
    return this;
  }

   /**
   * default predictor docker image version on cpu
   * @return defaultImageVersion
  **/
  @ApiModelProperty(required = true, value = "default predictor docker image version on cpu")

  public String getDefaultImageVersion() {
    return defaultImageVersion;
  }

  public void setDefaultImageVersion(String defaultImageVersion) {
    this.defaultImageVersion = defaultImageVersion;
  }


  public V1beta1PredictorConfig defaultTimeout(String defaultTimeout) {
    this.defaultTimeout = defaultTimeout;
    return this;
  }

   /**
   * Default timeout of predictor for serving a request, in seconds
   * @return defaultTimeout
  **/
  @ApiModelProperty("Default timeout of predictor for serving a request, in seconds")

  public String getDefaultTimeout() {
    return defaultTimeout;
  }

  public void setDefaultTimeout(String defaultTimeout) {
    this.defaultTimeout = defaultTimeout;
  }


  public V1beta1PredictorConfig image(String image) {
    this.image = image;
    return this;
  }

   /**
   * predictor docker image name
   * @return image
  **/
  @ApiModelProperty(required = true, value = "predictor docker image name")

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }


  public V1beta1PredictorConfig multiModelServer(Boolean multiModelServer) {
    this.multiModelServer = multiModelServer;
    return this;
  }

   /**
   * Flag to determine if multi-model serving is supported
   * @return multiModelServer
  **/
  @ApiModelProperty("Flag to determine if multi-model serving is supported")

  public Boolean getMultiModelServer() {
    return multiModelServer;
  }

  public void setMultiModelServer(Boolean multiModelServer) {
    this.multiModelServer = multiModelServer;
  }


  /**
   * Stores the caller's own list reference rather than a copy, so later changes by the caller
   * appear here, and changes made here appear to the caller.
   */
  public V1beta1PredictorConfig supportedFrameworks(List<String> supportedFrameworks) {
    this.supportedFrameworks = supportedFrameworks;
    return this;
  }

  /**
   * Appends to whichever list is current. On a fresh instance that is the initial ArrayList, so
   * adding a and then b yields [a, b], and duplicates are kept. After a null list has been stored
   * this throws NullPointerException, and on an unmodifiable list such as List.of it throws
   * UnsupportedOperationException.
   */
  public V1beta1PredictorConfig addSupportedFrameworksItem(String supportedFrameworksItem) {
    this.supportedFrameworks.add(supportedFrameworksItem);
    return this;
  }

   /**
   * frameworks the model agent is able to run
   * @return supportedFrameworks
  **/
  @ApiModelProperty(required = true, value = "frameworks the model agent is able to run")

  public List<String> getSupportedFrameworks() {
    // Returns the live list, so a caller who adds to it changes this object and the results of its
    // equals and hashCode.
    return supportedFrameworks;
  }

  /**
   * Same effect as the chaining supportedFrameworks method: the passed reference, null included,
   * replaces the current list.
   */
  public void setSupportedFrameworks(List<String> supportedFrameworks) {
    this.supportedFrameworks = supportedFrameworks;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    V1beta1PredictorConfig v1beta1PredictorConfig = (V1beta1PredictorConfig) o;
    return Objects.equals(this.defaultGpuImageVersion, v1beta1PredictorConfig.defaultGpuImageVersion) &&
        Objects.equals(this.defaultImageVersion, v1beta1PredictorConfig.defaultImageVersion) &&
        Objects.equals(this.defaultTimeout, v1beta1PredictorConfig.defaultTimeout) &&
        Objects.equals(this.image, v1beta1PredictorConfig.image) &&
        Objects.equals(this.multiModelServer, v1beta1PredictorConfig.multiModelServer) &&
        Objects.equals(this.supportedFrameworks, v1beta1PredictorConfig.supportedFrameworks);
  }

  @Override
  public int hashCode() {
    // The list contents are part of the hash, so changing the list after using this object as a
    // HashSet element or HashMap key changes its hash code and can leave it unreachable there.
    return Objects.hash(defaultGpuImageVersion, defaultImageVersion, defaultTimeout, image, multiModelServer, supportedFrameworks);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class V1beta1PredictorConfig {\n");
    sb.append("    defaultGpuImageVersion: ").append(toIndentedString(defaultGpuImageVersion)).append("\n");
    sb.append("    defaultImageVersion: ").append(toIndentedString(defaultImageVersion)).append("\n");
    sb.append("    defaultTimeout: ").append(toIndentedString(defaultTimeout)).append("\n");
    sb.append("    image: ").append(toIndentedString(image)).append("\n");
    sb.append("    multiModelServer: ").append(toIndentedString(multiModelServer)).append("\n");
    // The list prints through its own toString, for example [a, b], and an empty list prints as
    // [].
    sb.append("    supportedFrameworks: ").append(toIndentedString(supportedFrameworks)).append("\n");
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
    // Single-line values such as the image name come back unchanged; only values that contain
    // newlines are indented further.
    return o.toString().replace("\n", "\n    ");
  }

}
