package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * The trigger of a replication policy
 */
public class ReplicationTrigger {
  /**
   * Only the trigger type is modelled.
   */
  @SerializedName("type")
  private String type = null;

  public ReplicationTrigger type(String type) {
    this.type = type;
    return this;
  }
}
