/*
 * Holds one job version row for side-by-side comparison. The parameters and every metric are kept
 * as strings, so any number formatting is done by whoever sets them.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "JobCompareResponse", description = "作业版本对比")
@Data
public class JobCompareResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("版本")
    private String version;

    @ApiModelProperty("参数")
    private String params;

    @ApiModelProperty("F1")
    private String f1;

    @ApiModelProperty("召回率")
    private String recall;

    @ApiModelProperty("精确率")
    private String precision;

    @ApiModelProperty("准确率")
    private String accuracy;
}
