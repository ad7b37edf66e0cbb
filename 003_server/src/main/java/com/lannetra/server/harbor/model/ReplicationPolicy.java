/*
 * A replication policy assembled with fluent methods that each return this, then sent as JSON;
 * only id and name can be read back. It nests a source Registry, a list of ReplicationFilter items
 * and a ReplicationTrigger, and every field starts as null.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A replication policy
 */
public class ReplicationPolicy {
  @SerializedName("id")
  private Long id = null;

  @SerializedName("name")
  private String name = null;

  @SerializedName("src_registry")
  private Registry srcRegistry = null;

  @SerializedName("dest_namespace")
  private String destNamespace = null;

  /**
   * Created lazily by addFiltersItem, so it stays null until the first filter is added.
   */
  @SerializedName("filters")
  private List<ReplicationFilter> filters = null;

  @SerializedName("trigger")
  private ReplicationTrigger trigger = null;

  @SerializedName("deletion")
  private Boolean deletion = null;

  @SerializedName("override")
  private Boolean override = null;

  @SerializedName("enabled")
  private Boolean enabled = null;

  public Long getId() {
    return id;
  }

  public ReplicationPolicy name(String name) {
    this.name = name;
    return this;
  }

  public String getName() {
    return name;
  }

  public ReplicationPolicy srcRegistry(Registry srcRegistry) {
    this.srcRegistry = srcRegistry;
    return this;
  }

  public ReplicationPolicy destNamespace(String destNamespace) {
    this.destNamespace = destNamespace;
    return this;
  }

  /**
   * Appends one filter, creating the list first if it is still null. For example, two calls leave
   * two entries in call order, and adding the same filter twice keeps both.
   */
  public ReplicationPolicy addFiltersItem(ReplicationFilter item) {
    if (this.filters == null) {
      this.filters = new ArrayList<>();
    }
    this.filters.add(item);
    return this;
  }

  public ReplicationPolicy trigger(ReplicationTrigger trigger) {
    this.trigger = trigger;
    return this;
  }

  public ReplicationPolicy deletion(Boolean deletion) {
    this.deletion = deletion;
    return this;
  }

  public ReplicationPolicy override(Boolean override) {
    this.override = override;
    return this;
  }

  public ReplicationPolicy enabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }
}
