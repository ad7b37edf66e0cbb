/*
 * A trial as returned to clients: its name, status text, and a list of metric-and-parameter-value
 * strings, with Lombok @Data accessors.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

@ApiModel(value = "TrialVO", description = "试验")
@Data
public class TrialVO {
    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("状态")
    private String status;

    @ApiModelProperty("指标及参数值")
    private List<String> metrics;
}
