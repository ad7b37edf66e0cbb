package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * The summary of a project
 */
public class ProjectSummary {
  /**
   * quota may be null, so check it before calling getHard or getUsed.
   */
  @SerializedName("quota")
  private Quota quota = null;

  public Quota getQuota() {
    return quota;
  }
}
