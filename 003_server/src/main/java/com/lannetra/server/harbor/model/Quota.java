/*
 * A quota decoded from JSON and read only through getters. hard and used are both ResourceList
 * maps from a resource name to a long amount, and ref is a free-form map.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The quota of a project
 */
public class Quota {
  @SerializedName("id")
  private Integer id = null;

  @SerializedName("ref")
  private Map<String, Object> ref = null;

  @SerializedName("hard")
  private ResourceList hard = null;

  @SerializedName("used")
  private ResourceList used = null;

  public Integer getId() {
    return id;
  }

  public Map<String, Object> getRef() {
    return ref;
  }

  public ResourceList getHard() {
    return hard;
  }

  public ResourceList getUsed() {
    return used;
  }
}
