/*
 * The scan-all policy as JSON: a type string plus a free-form parameter map keyed by name, with
 * Object values.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The policy to scan all images
 */
public class ConfigurationsResponseScanAllPolicy {
  @SerializedName("type")
  private String type = null;

  @SerializedName("parameter")
  private Map<String, Object> parameter = null;
}
