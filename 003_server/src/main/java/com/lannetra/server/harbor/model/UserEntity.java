/*
 * The nested user inside a ProjectMember request. It is filled through setters with a user id and
 * username, then written as JSON.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user of a project member
 */
public class UserEntity {
  @SerializedName("user_id")
  private Integer userId = null;

  @SerializedName("username")
  private String username = null;

  public void setUserId(Integer userId) {
    this.userId = userId;
  }

  public void setUsername(String username) {
    this.username = username;
  }
}
