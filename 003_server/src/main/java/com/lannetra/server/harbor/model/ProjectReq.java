/*
 * A request body for creating a project: name, nested metadata and storage limit. Values are set
 * through fluent methods that return this or through plain setters.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * The request to create a project
 */
public class ProjectReq {
  @SerializedName("project_name")
  private String projectName = null;

  @SerializedName("metadata")
  private ProjectMetadata metadata = null;

  @SerializedName("storage_limit")
  private Long storageLimit = null;

  /**
   * Same effect as setProjectName, but it returns this so calls can chain, e.g. new
   * ProjectReq().projectName(n).metadata(m).
   */
  public ProjectReq projectName(String projectName) {
    this.projectName = projectName;
    return this;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public void setStorageLimit(Long storageLimit) {
    this.storageLimit = storageLimit;
  }

  public ProjectReq metadata(ProjectMetadata metadata) {
    this.metadata = metadata;
    return this;
  }
}
