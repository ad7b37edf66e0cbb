/*
 * Carries a recharge request for Alipay: a domain, an order subject, a payment amount and an
 * optional description. Subject and amount are @NotNull, which takes effect only where the request
 * is validated.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("充值请求参数")
public class AlipayRequest {

    @ApiModelProperty(value = "ip")
    private String domain;

    @ApiModelProperty(value = "订单名称", required = true)
    @NotNull
    private String subject;

    /**
     * The underscore in total_amount keeps the bound name identical to the payment interface's
     * parameter. The amount is a Double in currency units, not in cents.
     */
    @NotNull
    @ApiModelProperty(value = "付款金额，必填。根据支付宝接口协议，必须使用下划线", required = true)
    private Double total_amount;

    @ApiModelProperty(value = "商品描述")
    private String body;

    public String getDomain() {
        return domain;
    }

    public String getSubject() {
        return subject;
    }

    public Double getTotal_amount() {
        return total_amount;
    }

    public String getBody() {
        return body;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTotal_amount(Double total_amount) {
        this.total_amount = total_amount;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
