/*
 * A request body that adds a member to a project: a role id plus a nested UserEntity, which Gson
 * writes as the member_user object.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * The member to add to a project
 */
public class ProjectMember {
  @SerializedName("role_id")
  private Integer roleId = null;

  @SerializedName("member_user")
  private UserEntity memberUser = null;

  public void setRoleId(Integer roleId) {
    this.roleId = roleId;
  }

  public void setMemberUser(UserEntity memberUser) {
    this.memberUser = memberUser;
  }
}
