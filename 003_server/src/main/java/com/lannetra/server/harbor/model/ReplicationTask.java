package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * A task of a replication execution
 */
public class ReplicationTask {
  /**
   * Only id is read from the task JSON.
   */
  @SerializedName("id")
  private Integer id = null;

  public Integer getId() {
    return id;
  }
}
