/*
 * A replication execution, mostly read from JSON through getters. Only policyId has a fluent
 * setter that returns this, so an instance can also be built carrying just a policy id.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * An execution of a replication policy
 */
public class ReplicationExecution {
  @SerializedName("id")
  private Integer id = null;

  @SerializedName("policy_id")
  private Integer policyId = null;

  @SerializedName("status")
  private String status = null;

  @SerializedName("status_text")
  private String statusText = null;

  /**
   * Kept as the raw string from the response, not parsed into a date type.
   */
  @SerializedName("start_time")
  private String startTime = null;

  public Integer getId() {
    return id;
  }

  public ReplicationExecution policyId(Integer policyId) {
    this.policyId = policyId;
    return this;
  }

  public String getStatus() {
    return status;
  }

  public String getStatusText() {
    return statusText;
  }

  public String getStartTime() {
    return startTime;
  }
}
