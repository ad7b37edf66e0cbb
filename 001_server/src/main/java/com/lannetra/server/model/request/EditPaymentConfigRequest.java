/*
 * Request body for the payment settings. It holds one switch that turns the payment system on or
 * off, plus the Alipay partner, sign type, private key and public key values. Lombok generates the
 * accessors.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

/***
 * @description: 通知返回列表
 */
@ApiModel(value = "EditPaymentConfigRequest", description = "通知返回列表")
@Getter
@Setter
public class EditPaymentConfigRequest {

    /**
     * A Boolean wrapper, so a missing value stays null and is not the same as false.
     */
    @ApiModelProperty("支付系统配置开启/关闭")
    private Boolean pingplusplusConfig;

    @ApiModelProperty("Alipay_Partner")
    private String alipayPartner;

    @ApiModelProperty("Alipay_Sign_Type")
    private String alipaySignType;

    @ApiModelProperty("Alipay_Key")
    private String alipayKey;

    @ApiModelProperty("Alipay_Pub_Key")
    private String alipayPubKey;
}
