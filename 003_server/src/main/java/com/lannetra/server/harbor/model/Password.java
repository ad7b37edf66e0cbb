/*
 * A request body that carries the old and new passwords under snake_case keys. It has setters but
 * no getters, so it only travels outward.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * The old and new password of a user
 */
public class Password {
  @SerializedName("old_password")
  private String oldPassword = null;

  @SerializedName("new_password")
  private String newPassword = null;

  public void setOldPassword(String oldPassword) {
    this.oldPassword = oldPassword;
  }

  public void setNewPassword(String newPassword) {
    this.newPassword = newPassword;
  }
}
