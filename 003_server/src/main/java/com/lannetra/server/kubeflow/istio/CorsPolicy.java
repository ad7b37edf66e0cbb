package com.lannetra.server.kubeflow.istio;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class CorsPolicy {
  /**
   * The list of origins that are allowed to perform CORS requests. The content will be
   * serialized into the Access-Control-Allow-Origin header. Wildcard * will allow all origins.
   */
  @SerializedName("allowOrigin")
  private List<String> allowOrigin;
  /**
   * List of HTTP methods allowed to access the resource. The content will be serialized into
   * the Access-Control-Allow-Methods header.
   */
  @SerializedName("allowMethods")
  private List<String> allowMethods;
  /**
   * List of HTTP headers that can be used when requesting the resource. Serialized to
   * Access-Control-Allow-Headers header.
   */
  @SerializedName("allowHeaders")
  private List<String> allowHeaders;
  /**
   * The list is created on the first add, so a CorsPolicy never given an origin keeps it null.
   */
  public CorsPolicy addOrigin(String origin) {
    if (null == allowOrigin) {
      allowOrigin = new ArrayList<>();
    }
    // Duplicates are not filtered and insertion order is kept.
    allowOrigin.add(origin);
    return this;
  }
  public CorsPolicy addMethod(String method) {
    if (null == allowMethods) {
      allowMethods = new ArrayList<>();
    }
    allowMethods.add(method);
    return this;
  }
  public CorsPolicy addHeader(String header) {
    if (null == allowHeaders) {
      allowHeaders = new ArrayList<>();
    }
    allowHeaders.add(header);
    return this;
  }
}
