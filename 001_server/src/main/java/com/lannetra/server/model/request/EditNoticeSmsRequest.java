/*
 * Request body for the SMS notification settings. It has the same user-side and admin-side
 * switches as the email request, plus the SMS access key pair and the signature. Lombok generates
 * the accessors.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EditNoticeSmsRequest {
    //用户端通知设置
    @ApiModelProperty(value = "用户端通知设置", required = true)
    private Boolean noticeSendUser;
    //管理短通知设置
    @ApiModelProperty(value = "管理短通知设置", required = true)
    private Boolean noticeSendMgr;
    /**
     * None of the credential fields has a validation constraint, so null or empty values pass
     * through this object unchanged.
     */
    @ApiModelProperty("accesskeyId")
    private String accesskeyId;
    @ApiModelProperty("accesskeySecret")
    private String accesskeySecret;
    @ApiModelProperty("smsSign")
    private String smsSign;
}
