/*
 * A credential written into a Registry. Type, access key and secret are set through fluent methods
 * that return this, e.g. new RegistryCredential().type(t).accessKey(k).accessSecret(s); the class
 * has no getters.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * The credential of a registry
 */
public class RegistryCredential {
  @SerializedName("type")
  private String type = null;

  @SerializedName("access_key")
  private String accessKey = null;

  @SerializedName("access_secret")
  private String accessSecret = null;

  public RegistryCredential type(String type) {
    this.type = type;
    return this;
  }

  public RegistryCredential accessKey(String accessKey) {
    this.accessKey = accessKey;
    return this;
  }

  public RegistryCredential accessSecret(String accessSecret) {
    this.accessSecret = accessSecret;
    return this;
  }
}
