package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * The new hard limits of a quota
 */
public class QuotaUpdateReq {
  /**
   * Only the resources placed in the map are sent.
   */
  @SerializedName("hard")
  private ResourceList hard = null;

  public void setHard(ResourceList hard) {
    this.hard = hard;
  }
}
