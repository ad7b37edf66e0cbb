/*
 * A repository decoded from JSON and exposed only through getters. Creation and update times stay
 * raw strings, and the counts are boxed so they can be null when a key is missing.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * A repository of Harbor
 */
public class Repository {
  @SerializedName("id")
  private Integer id = null;

  @SerializedName("name")
  private String name = null;

  @SerializedName("description")
  private String description = null;

  @SerializedName("tags_count")
  private Integer tagsCount = null;

  @SerializedName("creation_time")
  private String creationTime = null;

  @SerializedName("update_time")
  private String updateTime = null;

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Unboxing this into an int throws NullPointerException when tags_count was absent from the
   * response.
   */
  public Integer getTagsCount() {
    return tagsCount;
  }

  public String getCreationTime() {
    return creationTime;
  }

  public String getUpdateTime() {
    return updateTime;
  }
}
