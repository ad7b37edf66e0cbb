package com.lannetra.server.kubeflow.istio;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class HTTPRoute {
  /**
   * Match conditions to be satisfied for the rule to be activated. All conditions inside a single
   * match block have AND semantics, while the list of match blocks have OR semantics.
   */
  @SerializedName("match")
  private List<HTTPMatchRequest> match;
  /**
   * A HTTP rule can either redirect a request to a different URI or forward the request to a
   * destination service.
   */
  @SerializedName("route")
  private List<HTTPRouteDestination> route;

  @SerializedName("corsPolicy")
  private CorsPolicy corsPolicy;
  /**
   * Each call appends one more match block; blocks are ORed, so adding one widens the rule.
   */
  public HTTPRoute addMatch(HTTPMatchRequest httpMatchRequest) {
    if (null == match) {
      match = new ArrayList<>();
    }
    match.add(httpMatchRequest);
    return this;
  }
  /**
   * Destinations are appended in call order; the list is created on first use.
   */
  public HTTPRoute addRoute(HTTPRouteDestination httpRouteDestination) {
    if (null == route) {
      route = new ArrayList<>();
    }
    route.add(httpRouteDestination);
    return this;
  }

  /**
   * Replaces any CORS policy already set, unlike the add methods, which append.
   */
  public HTTPRoute corsPolicy(CorsPolicy corsPolicy) {
    this.corsPolicy = corsPolicy;
    return this;
  }
}
