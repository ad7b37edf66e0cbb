/*
 * Holds one recharge record: trade number, origin, amount, outcome and time, all through plain
 * accessors.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("充值明细")
public class RechargeModel {
    @ApiModelProperty("充值流水号")
    private String tradeNo;

    /**
     * Origin code: 0 recharge made by the system, 1 recharge made by the user.
     */
    @ApiModelProperty("充值类型 0系统充值，1用户充值")
    private Integer type;

    /**
     * The amount is a Double, so values such as 0.1 are held as binary approximations; no rounding
     * happens here.
     */
    @ApiModelProperty("充值金额")
    private Double money;

    /**
     * Outcome code: 0 in progress, 1 succeeded, 2 failed.
     */
    @ApiModelProperty("充值状态 0充值中，1充值成功，2充值失败")
    private Integer status;

    @ApiModelProperty("充值时间")
    private Date createdAt;

    public String getTradeNo() {
        return tradeNo;
    }

    public Integer getType() {
        return type;
    }

    public Double getMoney() {
        return money;
    }

    public Integer getStatus() {
        return status;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setMoney(Double money) {
        this.money = money;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
