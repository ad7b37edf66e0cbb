/*
 * Returns the payment-system settings, passed through as set: an on/off switch plus the partner
 * ID, signature type, key and public key. It adds these to the fields inherited from
 * ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "GetPaymentConfigResponse", description = "支付配置返回列表")
public class GetPaymentConfigResponse extends ResultResponse {
    /**
     * A fixed serialization version identifier, kept constant so it does not change with the
     * class's members.
     */
    private static final long serialVersionUID = 1L;
    // 支付系统配置开启/关闭
    @ApiModelProperty(value = "支付系统配置开启/关闭")
    private Boolean alipayConfig;
    // Alipay_Partner
    @ApiModelProperty(value = "Alipay_Partner ")
    private String alipayPartner;
    // Alipay_Sign_Type
    @ApiModelProperty(value = "Alipay_Sign_Type")
    private String alipaySignType;
    // Alipay_Key
    @ApiModelProperty(value = "Alipay_Key")
    private String alipayKey;
    // Alipay_Pub_Key
    @ApiModelProperty(value = "Alipay_Pub_Key")
    private String alipayPubKey;

    /**
     * A boxed Boolean, so the switch has three states. Unboxing it in a condition throws
     * NullPointerException when it was never set.
     */
    public Boolean getAlipayConfig() {
        return alipayConfig;
    }

    public String getAlipayPartner() {
        return alipayPartner;
    }

    public String getAlipaySignType() {
        return alipaySignType;
    }

    /**
     * Key material is returned verbatim, and nothing in this class masks it.
     */
    public String getAlipayKey() {
        return alipayKey;
    }

    public String getAlipayPubKey() {
        return alipayPubKey;
    }

    public void setAlipayConfig(Boolean alipayConfig) {
        this.alipayConfig = alipayConfig;
    }

    public void setAlipayPartner(String alipayPartner) {
        this.alipayPartner = alipayPartner;
    }

    public void setAlipaySignType(String alipaySignType) {
        this.alipaySignType = alipaySignType;
    }

    public void setAlipayKey(String alipayKey) {
        this.alipayKey = alipayKey;
    }

    public void setAlipayPubKey(String alipayPubKey) {
        this.alipayPubKey = alipayPubKey;
    }
}
