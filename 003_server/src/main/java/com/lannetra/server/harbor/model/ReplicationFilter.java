/*
 * A filter of a replication policy: a type string plus a value typed as Object, so Gson writes
 * whatever string, list or map is passed in, by its runtime type.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * A filter of a replication policy
 */
public class ReplicationFilter {
  @SerializedName("type")
  private String type = null;

  @SerializedName("value")
  private Object value = null;

  public ReplicationFilter type(String type) {
    this.type = type;
    return this;
  }

  public ReplicationFilter value(Object value) {
    this.value = value;
    return this;
  }
}
