/*
 * A request body for copying an image to a new tag. The target tag, the source image string and
 * the override flag are each set through a fluent method that returns this, so a single chain
 * builds the request.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

/**
 * The request to copy an image to a new tag
 */
public class RetagReq {
  @SerializedName("tag")
  private String tag = null;

  @SerializedName("src_image")
  private String srcImage = null;

  @SerializedName("override")
  private Boolean override = null;

  public RetagReq tag(String tag) {
    this.tag = tag;
    return this;
  }

  public RetagReq srcImage(String srcImage) {
    this.srcImage = srcImage;
    return this;
  }

  public RetagReq override(Boolean override) {
    this.override = override;
    return this;
  }
}
