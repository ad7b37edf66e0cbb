/*
 * A user that is both decoded and sent. userId has only a getter, so it comes from responses,
 * while username, email, password, real name and role name can be set. Email, password and role
 * name each offer both a fluent form that returns this and a void setter that does the same.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user of Harbor
 */
public class User {
  @SerializedName("user_id")
  private Integer userId = null;

  @SerializedName("username")
  private String username = null;

  @SerializedName("email")
  private String email = null;

  /**
   * Serialized under the password key once it is set; the class has no getter for it.
   */
  @SerializedName("password")
  private String password = null;

  @SerializedName("realname")
  private String realname = null;

  @SerializedName("role_name")
  private String roleName = null;

  public Integer getUserId() {
    return userId;
  }

  public User username(String username) {
    this.username = username;
    return this;
  }

  public String getUsername() {
    return username;
  }

  public User email(String email) {
    this.email = email;
    return this;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public User password(String password) {
    this.password = password;
    return this;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public User realname(String realname) {
    this.realname = realname;
    return this;
  }

  public User roleName(String roleName) {
    this.roleName = roleName;
    return this;
  }

  public void setRoleName(String roleName) {
    this.roleName = roleName;
  }
}
