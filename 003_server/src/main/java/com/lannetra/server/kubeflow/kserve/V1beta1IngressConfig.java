/*
 * Holds four optional string settings for ingress routing (the ingress gateway and service, and
 * the local gateway and its service) as a plain data object that Gson fills from JSON and writes
 * back to JSON under the keys in the SERIALIZED_NAME constants. Each setting can be stored through
 * a chaining method that returns the same instance or through a void setter, and is read by a
 * getter. None of these check or change the value. equals, hashCode and toString all cover the
 * same four fields, so two instances with equal strings, nulls included, are equal and hash alike.
 */
package com.lannetra.server.kubeflow.kserve;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class V1beta1IngressConfig {
  /**
   * The public key constants let other code name the JSON keys without repeating literals; the
   * annotation below uses the constant, so the key and the constant cannot drift apart.
   */
  public static final String SERIALIZED_NAME_INGRESS_GATEWAY = "ingressGateway";
  @SerializedName(SERIALIZED_NAME_INGRESS_GATEWAY)
  private String ingressGateway;

  public static final String SERIALIZED_NAME_INGRESS_SERVICE = "ingressService";
  @SerializedName(SERIALIZED_NAME_INGRESS_SERVICE)
  private String ingressService;

  public static final String SERIALIZED_NAME_LOCAL_GATEWAY = "localGateway";
  @SerializedName(SERIALIZED_NAME_LOCAL_GATEWAY)
  private String localGateway;

  public static final String SERIALIZED_NAME_LOCAL_GATEWAY_SERVICE = "localGatewayService";
  @SerializedName(SERIALIZED_NAME_LOCAL_GATEWAY_SERVICE)
  private String localGatewayService;


  /**
   * Chaining form of setIngressGateway: it stores the value, null included, and returns this, so
   * new V1beta1IngressConfig().ingressGateway(a).localGateway(b) builds an instance in one
   * expression.
   */
  public V1beta1IngressConfig ingressGateway(String ingressGateway) {
    this.ingressGateway = ingressGateway;
    return this;
  }

   /**
   * Get ingressGateway
   * @return ingressGateway
  **/
  @ApiModelProperty("")

  public String getIngressGateway() {
    return ingressGateway;
  }

  public void setIngressGateway(String ingressGateway) {
    this.ingressGateway = ingressGateway;
  }


  public V1beta1IngressConfig ingressService(String ingressService) {
    this.ingressService = ingressService;
    return this;
  }

   /**
   * Get ingressService
   * @return ingressService
  **/
  @ApiModelProperty("")

  public String getIngressService() {
    return ingressService;
  }

  public void setIngressService(String ingressService) {
    this.ingressService = ingressService;
  }


  public V1beta1IngressConfig localGateway(String localGateway) {
    this.localGateway = localGateway;
    return this;
  }

   /**
   * Get localGateway
   * @return localGateway
  **/
  @ApiModelProperty("")

  public String getLocalGateway() {
    return localGateway;
  }

  public void setLocalGateway(String localGateway) {
    this.localGateway = localGateway;
  }


  public V1beta1IngressConfig localGatewayService(String localGatewayService) {
    this.localGatewayService = localGatewayService;
    return this;
  }

   /**
   * Get localGatewayService
   * @return localGatewayService
  **/
  @ApiModelProperty("")

  public String getLocalGatewayService() {
    return localGatewayService;
  }

  public void setLocalGatewayService(String localGatewayService) {
    this.localGatewayService = localGatewayService;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    // The same reference returns early, before any field is compared.
    if (this == o) {
      return true;
    }
    // getClass rather than instanceof means a subclass instance never equals an instance of this
    // class, even when all four fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    V1beta1IngressConfig v1beta1IngressConfig = (V1beta1IngressConfig) o;
    // Objects.equals treats two nulls as equal, so fields left unset on both sides still match.
    return Objects.equals(this.ingressGateway, v1beta1IngressConfig.ingressGateway) &&
        Objects.equals(this.ingressService, v1beta1IngressConfig.ingressService) &&
        Objects.equals(this.localGateway, v1beta1IngressConfig.localGateway) &&
        Objects.equals(this.localGatewayService, v1beta1IngressConfig.localGatewayService);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal instances get equal hash codes, as
    // HashMap and HashSet require.
    return Objects.hash(ingressGateway, ingressService, localGateway, localGatewayService);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class V1beta1IngressConfig {\n");
    // Each value goes through toIndentedString, so a null prints as the word null and a multi-line
    // value stays indented under its label.
    sb.append("    ingressGateway: ").append(toIndentedString(ingressGateway)).append("\n");
    sb.append("    ingressService: ").append(toIndentedString(ingressService)).append("\n");
    sb.append("    localGateway: ").append(toIndentedString(localGateway)).append("\n");
    sb.append("    localGatewayService: ").append(toIndentedString(localGatewayService)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Null is handled here because calling toString on it would throw.
    if (o == null) {
      return "null";
    }
    // Every newline gains four spaces after it: a value of a, newline, b comes out as a, newline,
    // four spaces, b. The first line is left alone because the caller has already placed it after
    // an indented label.
    return o.toString().replace("\n", "\n    ");
  }

}
