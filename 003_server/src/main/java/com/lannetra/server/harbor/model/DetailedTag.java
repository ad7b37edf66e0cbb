/*
 * A read-only view of a tag decoded from JSON. Gson fills the private fields by reflection from
 * the snake_case keys, and the getters hand them out, with null for any key the response lacks.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The detailed info of a tag
 */
public class DetailedTag {
  @SerializedName("digest")
  private String digest = null;

  @SerializedName("name")
  private String name = null;

  @SerializedName("created")
  private String created = null;

  @SerializedName("labels")
  private List<Label> labels = null;

  @SerializedName("push_time")
  private String pushTime = null;

  public String getDigest() {
    return digest;
  }

  public String getName() {
    return name;
  }

  public String getCreated() {
    return created;
  }

  public List<Label> getLabels() {
    return labels;
  }

  public String getPushTime() {
    return pushTime;
  }
}
