package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * An integer configuration item and whether it can be edited
 */
public class IntegerConfigItem {
  @SerializedName("value")
  private Integer value = null;

  @SerializedName("editable")
  private Boolean editable = null;
}
