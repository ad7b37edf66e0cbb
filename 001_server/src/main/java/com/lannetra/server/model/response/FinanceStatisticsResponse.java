/*
 * Overview finance figures: consumption and recharge totals as Double, plus the number of free and
 * paid organisations.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "FinanceStatisticsResponse", description = "总览-财务统计")
@Getter
@Setter
public class FinanceStatisticsResponse extends ResultResponse {
    @ApiModelProperty("消费总额")
    private Double totalConsumption;

    @ApiModelProperty("充值总额")
    private Double totalRecharge;

    @ApiModelProperty("免费组织数")
    private Integer freeOrgCount;

    @ApiModelProperty("付费组织数")
    private Integer paidOrgCount;
}
