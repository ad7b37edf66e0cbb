package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * A boolean configuration item and whether it can be edited
 */
public class BoolConfigItem {
  /**
   * Both fields stay null when the JSON omits them.
   */
  @SerializedName("value")
  private Boolean value = null;

  @SerializedName("editable")
  private Boolean editable = null;
}
