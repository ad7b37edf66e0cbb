/*
 * Returns license status on top of the ResultResponse fields: whether the license is valid, the
 * host serial number and version, the edition type, an error code and a list of portal
 * configuration entries. The documented model name is OpenGetLicenseRes rather than the class
 * name.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "OpenGetLicenseRes", description = "license信息返回对象")
public class OpenGetLicenseResponse extends ResultResponse {
    private static final long serialVersionUID = 1L;
    @ApiModelProperty("license是否有效")
    private Boolean licenseValid;
    @ApiModelProperty("主机序列号")
    private String hostSerialNumber;
    @ApiModelProperty("版本")
    private String version;
    /**
     * The edition is a String holding "0" or "1", while licenseError below is an Integer, so
     * comparisons must use the matching type ("0".equals(type) versus Integer 0).
     */
    @ApiModelProperty("0:完整版 1:基础版")
    private String type;
    /**
     * Only two codes are described, empty and expired; null means no code was set.
     */
    @ApiModelProperty("0:为空  1:过期")
    private Integer licenseError;
    /**
     * Starts as an empty ArrayList and has no doc annotation; setList may replace it, including
     * with null.
     */
    private List<PortalConfigResponse> list = new ArrayList<>();

    public Boolean getLicenseValid() {
        return licenseValid;
    }

    public String getHostSerialNumber() {
        return hostSerialNumber;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }
    public Integer getLicenseError() {
        return licenseError;
    }

    public List<PortalConfigResponse> getList() {
        return list;
    }

    public void setLicenseValid(Boolean licenseValid) {
        this.licenseValid = licenseValid;
    }

    public void setHostSerialNumber(String hostSerialNumber) {
        this.hostSerialNumber = hostSerialNumber;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setType(String type) {
        this.type = type;
    }
    public void setLicenseError(Integer licenseError) {
        this.licenseError = licenseError;
    }

    public void setList(List<PortalConfigResponse> list) {
        this.list = list;
    }
}
