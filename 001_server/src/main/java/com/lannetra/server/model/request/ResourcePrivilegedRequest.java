/*
 * Carries whether the resource privileged mode is switched on or off.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "ResourcePrivilegedRequest", description = "资源特权模式")
@Data
public class ResourcePrivilegedRequest {
    @ApiModelProperty(value = "是否开启特权模式", required = true)
    private Boolean privileged;
}
