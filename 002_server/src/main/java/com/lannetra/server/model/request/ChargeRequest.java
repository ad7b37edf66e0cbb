/*
 * Carries what is needed to create a payment charge: the channel, the amount in cents, a subject,
 * a body, the client IP and the user id. Each field is annotated @NotNull.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("创建交易请求参数")
public class ChargeRequest {
    @NotNull
    @ApiModelProperty(value = "支付使用的第三方支付渠道取值", required = true)
    private String channel; //支付渠道

    /**
     * The amount is an int in the smallest currency unit, so 12.50 is sent as 1250. Being
     * primitive, it holds 0 when no value is bound.
     */
    @NotNull
    @ApiModelProperty(value = "订单总金额(单位：分)", required = true)
    private int amount;//订单总金额, 整型，单位为分

    @NotNull
    @ApiModelProperty(value = "商品标题", required = true)
    private String subject;//商品标题

    @NotNull
    @ApiModelProperty(value = "商品描述信息", required = true)
    private String body;//商品描述信息

    /**
     * The IP address of the client that starts the payment, as supplied in the request.
     */
    @NotNull
    @ApiModelProperty(value = "发起支付请求客户端的IP地址", required = true)
    private String clientIp;

    @NotNull
    @ApiModelProperty(value = "用户id", required = true)
    private Long userId;

    public String getChannel() {
        return channel;
    }

    public int getAmount() {
        return amount;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getClientIp() {
        return clientIp;
    }

    public Long getUserId() {
        return userId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
