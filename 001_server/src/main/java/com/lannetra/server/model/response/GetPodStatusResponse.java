/*
 * Carries a pod status string on top of ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "GetPodStatusResponse", description = "pod状态")
@Getter
@Setter
public class GetPodStatusResponse extends ResultResponse {
    @ApiModelProperty("pod状态")
    private String status;
}
