package com.lannetra.server.kubeflow.istio;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Null lists are left out of the JSON by Gson's default settings, unlike empty lists.
 */
@Data
public class V1beta1VirtualServiceSpec {
  /**
   * The destination hosts to which traffic is being sent.
   */
  @SerializedName("hosts")
  private List<String> hosts;
  /**
   * The names of gateways and sidecars that should apply these routes.
   * A single VirtualService is used for sidecars inside the mesh as
   * well as for one or more gateways.
   */
  @SerializedName("gateways")
  private List<String> gateways;
  /**
   * An ordered list of route rules for HTTP traffic.
   * HTTP routes will be applied to platform service ports named 'http-*'/'http2-*'/'grpc-*', gateway
   * ports with protocol HTTP/HTTP2/GRPC/ TLS-terminated-HTTPS and service entry ports using HTTP/HTTP2/GRPC
   * protocols.
   */
  @SerializedName("http")
  private List<HTTPRoute> httpRoutes;
  /**
   * Creates the hosts list on first add; later calls append in order.
   */
  public V1beta1VirtualServiceSpec addHost(String host) {
    if (null == hosts) {
      hosts = new ArrayList<>();
    }
    hosts.add(host);
    return this;
  }
  /**
   * Gateways are appended without checking for duplicates.
   */
  public V1beta1VirtualServiceSpec addGateway(String gateway) {
    if (null == gateways) {
      gateways = new ArrayList<>();
    }
    gateways.add(gateway);
    return this;
  }
  /**
   * Route order matters because the rules form an ordered list; append routes in the order they
   * should apply.
   */
  public V1beta1VirtualServiceSpec addHttpRoute(HTTPRoute httpRoute) {
    if (null == httpRoutes) {
      httpRoutes = new ArrayList<>();
    }
    httpRoutes.add(httpRoute);
    return this;
  }
}
