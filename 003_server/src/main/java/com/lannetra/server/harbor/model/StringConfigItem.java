package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * A string configuration item and whether it can be edited
 */
public class StringConfigItem {
  /**
   * Both fields stay null when the JSON omits them.
   */
  @SerializedName("value")
  private String value = null;

  @SerializedName("editable")
  private Boolean editable = null;
}
