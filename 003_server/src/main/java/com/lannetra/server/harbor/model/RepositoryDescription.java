/*
 * A request body with one description field. It can be set either fluently, with the method
 * returning this for chaining, or through a plain void setter that has the same effect.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * The new description of a repository
 */
public class RepositoryDescription {
  @SerializedName("description")
  private String description = null;

  public RepositoryDescription description(String description) {
    this.description = description;
    return this;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
