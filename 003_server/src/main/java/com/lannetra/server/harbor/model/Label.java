/*
 * A label decoded from or written to JSON. The id has only a getter; name, scope and project id
 * also have fluent setters that return this, so a new label can be built in one chained
 * expression.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * A label of Harbor
 */
public class Label {
  @SerializedName("id")
  private Integer id = null;

  @SerializedName("name")
  private String name = null;

  @SerializedName("scope")
  private String scope = null;

  @SerializedName("project_id")
  private Integer projectId = null;

  public Integer getId() {
    return id;
  }

  public Label name(String name) {
    this.name = name;
    return this;
  }

  public String getName() {
    return name;
  }

  public Label scope(String scope) {
    this.scope = scope;
    return this;
  }

  public String getScope() {
    return scope;
  }

  public Label projectId(Integer projectId) {
    this.projectId = projectId;
    return this;
  }

  public Integer getProjectId() {
    return projectId;
  }
}
