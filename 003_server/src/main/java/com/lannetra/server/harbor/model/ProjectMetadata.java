package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * The metadata of a project; Harbor keeps every value as a string
 */
public class ProjectMetadata {
  /**
   * The field is named _public because public is a Java keyword. The value is a string such as
   * "true", not a Boolean.
   */
  @SerializedName("public")
  private String _public = null;

  public ProjectMetadata _public(String _public) {
    this._public = _public;
    return this;
  }
}
