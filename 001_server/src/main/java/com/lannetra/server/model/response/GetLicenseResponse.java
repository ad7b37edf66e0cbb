/*
 * Describes the installed license and how much of it the system currently uses, returned to the
 * API as a bean that adds these fields to whatever ResultResponse carries. The server fills it
 * through the setters. The allowed and current host and GPU counts are all kept as strings, so any
 * comparison between a limit and its usage has to parse both first.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "GetLicenseResponse", description = "License信息返回对象")
public class GetLicenseResponse extends ResultResponse {

  /**
   * A fixed id stops Java serialization from computing one from the class shape, so adding a field
   * does not by itself change the stream identity.
   */
  private static final long serialVersionUID = 8498703192360369412L;

  /**
   * Edition code as text, per the annotation: "0" basic, "1" advanced.
   */
  @ApiModelProperty("0 表示基础版 1 高级版 ")
  private String type;

  @ApiModelProperty("到期时间")
  private String time;

  @ApiModelProperty("到期时间")
  private String hostSerialNumber;

  @ApiModelProperty("版本")
  private String version;

  @ApiModelProperty("license")
  private String license;

  /**
   * Remaining time until expiry, already formatted as text; nothing here computes it from time.
   */
  @ApiModelProperty("剩余到期")
  private String difference;

  @ApiModelProperty("license允许主机数")
  private String licenseAllowEngineCount;

  @ApiModelProperty("license允许GPU数")
  private String licenseAllowGpuCount;

  @ApiModelProperty("当前系统总主机数")
  private String systemEngineCount;

  @ApiModelProperty("当前系统总GPU数")
  private String systemGpuCount;

  /**
   * Boolean wrappers, null until set. Under JavaBeans naming, getIsLastMouth exposes the property
   * as isLastMouth, so renaming the getter changes the serialized property name.
   */
  @ApiModelProperty("是否不足一个月")
  private Boolean isLastMouth;

  @ApiModelProperty("是否永久")
  private Boolean isForever;

  public String getType() {
    return type;
  }

  public String getTime() {
    return time;
  }

  public String getHostSerialNumber() {
    return hostSerialNumber;
  }

  public String getVersion() {
    return version;
  }

  public String getLicense() {
    return license;
  }

  public String getDifference() {
    return difference;
  }

  public String getLicenseAllowEngineCount() {
    return licenseAllowEngineCount;
  }

  public String getLicenseAllowGpuCount() {
    return licenseAllowGpuCount;
  }

  public String getSystemEngineCount() {
    return systemEngineCount;
  }

  public String getSystemGpuCount() {
    return systemGpuCount;
  }

  public Boolean getIsLastMouth() {
    return isLastMouth;
  }

  public Boolean getIsForever() {
    return isForever;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setTime(String time) {
    this.time = time;
  }

  public void setHostSerialNumber(String hostSerialNumber) {
    this.hostSerialNumber = hostSerialNumber;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void setLicense(String license) {
    this.license = license;
  }

  public void setDifference(String difference) {
    this.difference = difference;
  }

  public void setLicenseAllowEngineCount(String licenseAllowEngineCount) {
    this.licenseAllowEngineCount = licenseAllowEngineCount;
  }

  public void setLicenseAllowGpuCount(String licenseAllowGpuCount) {
    this.licenseAllowGpuCount = licenseAllowGpuCount;
  }

  public void setSystemEngineCount(String systemEngineCount) {
    this.systemEngineCount = systemEngineCount;
  }

  public void setSystemGpuCount(String systemGpuCount) {
    this.systemGpuCount = systemGpuCount;
  }

  public void setIsLastMouth(Boolean lastMouth) {
    isLastMouth = lastMouth;
  }

  public void setIsForever(Boolean forever) {
    isForever = forever;
  }
}
