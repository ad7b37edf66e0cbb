/*
 * Trial metric response that inherits ResultResponse's fields and adds one metric string; Lombok
 * generates getters and setters only.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "TrialMetricResponse", description = "试验指标")
@Getter
@Setter
public class TrialMetricResponse extends ResultResponse {
    @ApiModelProperty("指标")
    private String metric;
}
