/*
 * A project decoded from JSON and exposed only through getters, so every value comes from the
 * response. Each field is a boxed type and stays null when its key is absent.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * A project of Harbor
 */
public class Project {
  @SerializedName("project_id")
  private Integer projectId = null;

  @SerializedName("owner_id")
  private Integer ownerId = null;

  @SerializedName("name")
  private String name = null;

  @SerializedName("creation_time")
  private String creationTime = null;

  @SerializedName("update_time")
  private String updateTime = null;

  @SerializedName("deleted")
  private Boolean deleted = null;

  @SerializedName("repo_count")
  private Integer repoCount = null;

  public Integer getProjectId() {
    return projectId;
  }

  public Integer getOwnerId() {
    return ownerId;
  }

  public String getName() {
    return name;
  }

  public String getCreationTime() {
    return creationTime;
  }

  public String getUpdateTime() {
    return updateTime;
  }

  /**
   * Returns the boxed flag, which can be null, so using it directly in a boolean condition throws
   * NullPointerException on unboxing.
   */
  public Boolean isDeleted() {
    return deleted;
  }

  public Integer getRepoCount() {
    return repoCount;
  }
}
