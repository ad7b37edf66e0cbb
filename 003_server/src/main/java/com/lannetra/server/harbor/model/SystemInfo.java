package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * The storage of the registry
 */
public class SystemInfo {
  @SerializedName("storage")
  private Storage storage = null;

  public Storage getStorage() {
    return storage;
  }

  /**
   * Total and free bytes of the registry storage.
   */
  public static class Storage {
    /**
     * Both values are in bytes and may be null. Used space is total minus free: a total of 100 and
     * free of 30 gives 70 used.
     */
    @SerializedName("total")
    private Long total = null;

    @SerializedName("free")
    private Long free = null;

    public Long getTotal() {
      return total;
    }

    public Long getFree() {
      return free;
    }
  }
}
