package com.lannetra.server.kubeflow.istio;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HeaderOperations Describes the Header Manipulation to be done
 */
@Data
public class HeaderOperations {

  /**
   * set headers a with values b
   */
  @SerializedName("set")
  private Map<String, String> set;
  /**
   * add headers a with values b
   */
  @SerializedName("add")
  private Map<String, String> add;
  /**
   * list of headers to remove
   */
  @SerializedName("remove")
  private List<String> remove;
  /**
   * Map put, so a second call with the same header name overwrites the earlier value.
   */
  public HeaderOperations putSetItem(String key, String value) {
    if (null == set) {
      set = new HashMap<>();
    }
    set.put(key, value);
    return this;
  }
  /**
   * Also keyed by header name, so only one added value per header can be held here.
   */
  public HeaderOperations putAddItem(String key, String value) {
    if (null == add) {
      add = new HashMap<>();
    }
    add.put(key, value);
    return this;
  }
  /**
   * Removal entries are appended as given; repeats are kept.
   */
  public HeaderOperations addRemoveItem(String header) {
    if (null == remove) {
      remove = new ArrayList<>();
    }
    remove.add(header);
    return this;
  }
}
