/*
 * Carries a Grafana address on top of ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "GetGrafanaUrlResponse", description = "grafana地址")
@Getter
@Setter
public class GetGrafanaUrlResponse extends ResultResponse {
    @ApiModelProperty("grafana地址")
    private String url;
}
