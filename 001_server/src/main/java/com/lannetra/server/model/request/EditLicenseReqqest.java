/*
 * Request body that carries the replacement licence string.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "EditLicenseReqqest", description = "修改License")
@Data
public class EditLicenseReqqest {
    @ApiModelProperty(value = "License", required = true)
    private String license;
}
