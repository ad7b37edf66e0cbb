/*
 * A project member decoded from JSON; it keeps only the entity_name key and reads it through its
 * getter.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * A member of a project
 */
public class ProjectMemberEntity {
  @SerializedName("entity_name")
  private String entityName = null;

  public String getEntityName() {
    return entityName;
  }
}
