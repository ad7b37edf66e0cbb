package com.lannetra.server.kubeflow.istio;

import com.google.gson.annotations.SerializedName;

public class Destination {
  /**
   * The name of a service from the service registry.
   */
  @SerializedName("host")
  private String host;
  /**
   * Returns this so the host can be set inline while building a route.
   */
  public Destination host(String host) {
    this.host = host;
    return this;
  }
}
