/*
 * Request body that changes the platform IP recorded for a domain.
 */
package com.lannetra.server.model.request;

import javax.validation.constraints.NotNull;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "EditDomainPlatformIpRequest", description = "修改区域平台IP")
@Data
public class EditDomainPlatformIpRequest {
    /**
     * Bean validation rejects a null id with the message key msg.domain.id.empty. ip has no
     * constraint, so null or empty passes validation.
     */
    @NotNull(message = "msg.domain.id.empty")
    @ApiModelProperty(value = "区域编号", required = true)
    private Long id;

    @ApiModelProperty(value = "平台IP", required = true)
    private String ip;
}
