/*
 * Holds two lists of MIME type strings, one for what the scanner produces and one for what it
 * consumes, mapped by Gson to snake_case JSON keys. Both lists start null: the fluent setters
 * replace a whole list, while the add methods create one on first use and append to it. Equality,
 * hash and text form all come from both lists.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The supported capabilities for the scanner adapter
 */
public class ScannerCapability {
  /**
   * Stays null until set or first added to, and under equals a null list does not match an empty
   * one.
   */
  @SerializedName("produces_mime_types")
  private List<String> producesMimeTypes = null;

  @SerializedName("consumes_mime_types")
  private List<String> consumesMimeTypes = null;

  /**
   * Keeps the caller's list object itself, so later changes to it show here; returns this for
   * chaining.
   */
  public ScannerCapability producesMimeTypes(List<String> producesMimeTypes) {
    this.producesMimeTypes = producesMimeTypes;
    return this;
  }

  /**
   * Creates an ArrayList on first use, so one add on a fresh instance gives a list of size one.
   */
  public ScannerCapability addProducesMimeTypesItem(String producesMimeTypesItem) {
    if (this.producesMimeTypes == null) {
      this.producesMimeTypes = new ArrayList<String>();
    }
    this.producesMimeTypes.add(producesMimeTypesItem);
    return this;
  }

   /**
   * Get producesMimeTypes
   * @return producesMimeTypes
  **/
  @ApiModelProperty("")
  public List<String> getProducesMimeTypes() {
    return producesMimeTypes;
  }

  public void setProducesMimeTypes(List<String> producesMimeTypes) {
    this.producesMimeTypes = producesMimeTypes;
  }

  public ScannerCapability consumesMimeTypes(List<String> consumesMimeTypes) {
    this.consumesMimeTypes = consumesMimeTypes;
    return this;
  }

  /**
   * Mirrors addProducesMimeTypesItem for the consumed list.
   */
  public ScannerCapability addConsumesMimeTypesItem(String consumesMimeTypesItem) {
    if (this.consumesMimeTypes == null) {
      this.consumesMimeTypes = new ArrayList<String>();
    }
    this.consumesMimeTypes.add(consumesMimeTypesItem);
    return this;
  }

   /**
   * Get consumesMimeTypes
   * @return consumesMimeTypes
  **/
  @ApiModelProperty("")
  public List<String> getConsumesMimeTypes() {
    return consumesMimeTypes;
  }

  public void setConsumesMimeTypes(List<String> consumesMimeTypes) {
    this.consumesMimeTypes = consumesMimeTypes;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ScannerCapability scannerCapability = (ScannerCapability) o;
    // List equality compares elements in order, so [a, b] and [b, a] differ.
    return Objects.equals(this.producesMimeTypes, scannerCapability.producesMimeTypes) &&
        Objects.equals(this.consumesMimeTypes, scannerCapability.consumesMimeTypes);
  }

  @Override
  public int hashCode() {
    // Built from the same two lists as equals, so equal objects hash alike.
    return Objects.hash(producesMimeTypes, consumesMimeTypes);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ScannerCapability {\n");
    
    // A list prints through its own toString, for example [text/plain], and null prints as null.
    sb.append("    producesMimeTypes: ").append(toIndentedString(producesMimeTypes)).append("\n");
    sb.append("    consumesMimeTypes: ").append(toIndentedString(consumesMimeTypes)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // Indents continuation lines by four spaces so multi-line values stay under their label.
    return o.toString().replace("\n", "\n    ");
  }

}
