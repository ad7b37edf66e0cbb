/*
 * A registry used in both directions. Id, url and name can be read back after Gson decodes a
 * response. Url, name, credential, type, the insecure flag and description are set through plain
 * setters before the object is sent.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * A registry that replication reads from or writes to
 */
public class Registry {
  @SerializedName("id")
  private Long id = null;

  @SerializedName("url")
  private String url = null;

  @SerializedName("name")
  private String name = null;

  /**
   * The nested credential object, written out under the credential key; it can be set here but has
   * no getter.
   */
  @SerializedName("credential")
  private RegistryCredential credential = null;

  @SerializedName("type")
  private String type = null;

  @SerializedName("insecure")
  private Boolean insecure = null;

  @SerializedName("description")
  private String description = null;

  public Long getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setCredential(RegistryCredential credential) {
    this.credential = credential;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setInsecure(Boolean insecure) {
    this.insecure = insecure;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
