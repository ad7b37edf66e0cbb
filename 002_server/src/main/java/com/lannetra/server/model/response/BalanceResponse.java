/*
 * Carries an account balance and two integer switches back to the client, on top of the
 * ResultResponse fields, with Swagger annotations describing each one.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("账户余额")
public class BalanceResponse extends ResultResponse {
    @ApiModelProperty("账户余额")
    private Double balance;
    @ApiModelProperty("0表示计费，１表示免费")
    private Integer free;
    @ApiModelProperty("0关闭，1开启")
    private Integer payConfig;

    public Double getBalance() {
        return balance;
    }

    public Integer getFree() {
        return free;
    }

    public Integer getPayConfig() {
        return payConfig;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public void setFree(Integer free) {
        this.free = free;
    }

    public void setPayConfig(Integer payConfig) {
        this.payConfig = payConfig;
    }
}
