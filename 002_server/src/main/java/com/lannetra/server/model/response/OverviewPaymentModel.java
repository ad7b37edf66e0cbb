/*
 * One point in a daily spending overview: a date paired with an amount. The amount is a Double, so
 * sums built from many points can pick up floating-point rounding.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("每日消费")
public class OverviewPaymentModel {
    @ApiModelProperty("日期")
    private Date paymentDate;

    @ApiModelProperty("金额")
    private Double money;

    public Date getPaymentDate() {
        return paymentDate;
    }

    public Double getMoney() {
        return money;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public void setMoney(Double money) {
        this.money = money;
    }
}
