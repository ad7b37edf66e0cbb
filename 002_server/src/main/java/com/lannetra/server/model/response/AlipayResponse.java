/*
 * Adds to the fields inherited from ResultResponse the payment form produced for an Alipay payment
 * and its order number, both held as strings.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("支付宝支付")
public class AlipayResponse extends ResultResponse {
    @ApiModelProperty("支付表单")
    private String form;

    @ApiModelProperty("订单号")
    private String tradeNo;

    public String getForm() {
        return form;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }
}
