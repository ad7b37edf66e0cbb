/*
 * Swagger-described row for one trial: its name, its status, and its metric and parameter values
 * as strings in the same order as the table header.
 */
package com.lannetra.server.automl.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("试验")
public class TrialVO {
    @ApiModelProperty("试验名称")
    private String name;

    @ApiModelProperty("状态")
    private String status;

    @ApiModelProperty("各指标值及参数值,顺序同表头")
    private List<String> metrics;

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public List<String> getMetrics() {
        return metrics;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMetrics(List<String> metrics) {
        this.metrics = metrics;
    }
}
