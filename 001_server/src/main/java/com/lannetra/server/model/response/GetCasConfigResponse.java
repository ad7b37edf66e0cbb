/*
 * Carries the CAS server URL prefix and the client address on top of the fields of ResultResponse,
 * with accessors generated by Lombok.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The equals and hashCode methods compare only the two fields declared here, because callSuper is
 * left at false.
 */
@Data
@ApiModel(value = "GetCasConfigResponse", description = "获取认证配置返回对象")

@EqualsAndHashCode
public class GetCasConfigResponse extends ResultResponse {
    @ApiModelProperty(value = "cas服务器地址")
    private String casServerUrlPrefix;

    @ApiModelProperty(value = "客户端地址")
    private String casServerName;
}
