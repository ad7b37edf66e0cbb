/*
 * Wraps a license string to be checked; the field has no constraint, so a request without it
 * arrives with license null.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("校验license请求参数")
public class VerifyLicenseRequest {
    @ApiModelProperty("license")
    private String license;

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }
}
