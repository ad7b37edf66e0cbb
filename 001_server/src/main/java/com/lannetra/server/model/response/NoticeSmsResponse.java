/*
 * Adds SMS notification settings to the shared ResultResponse fields. It has the same user and
 * manager sending switches as NoticeResponse, plus an access key pair and a signature string used
 * when sending messages. All values are stored and returned unchanged.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "NoticeSmsResponse", description = "通知短信返回列表")
public class NoticeSmsResponse extends ResultResponse{

    private static final long serialVersionUID = 1L;
    /**
     * Both switches carry identical doc text, as in NoticeResponse, and are boxed Booleans that
     * stay null until set.
     */
    @ApiModelProperty("通知发送")
    private Boolean noticeSendUser;
    @ApiModelProperty("通知发送")
    private Boolean noticeSendMgr;
    @ApiModelProperty("accesskeyId")
    private String accesskeyId;
    @ApiModelProperty("accesskeySecret")
    private String accesskeySecret;
    /**
     * Like the key pair, the sign is passed through as given; nothing here checks that it is
     * present or non-empty.
     */
    @ApiModelProperty("smsSign")
    private String smsSign;


    public Boolean getNoticeSendUser() {
        return noticeSendUser;
    }

    public Boolean getNoticeSendMgr() {
        return noticeSendMgr;
    }

    public String getAccesskeyId() {
        return accesskeyId;
    }

    public String getAccesskeySecret() {
        return accesskeySecret;
    }

    public String getSmsSign() {
        return smsSign;
    }

    public void setNoticeSendUser(Boolean noticeSendUser) {
        this.noticeSendUser = noticeSendUser;
    }

    public void setNoticeSendMgr(Boolean noticeSendMgr) {
        this.noticeSendMgr = noticeSendMgr;
    }

    public void setAccesskeyId(String accesskeyId) {
        this.accesskeyId = accesskeyId;
    }

    public void setAccesskeySecret(String accesskeySecret) {
        this.accesskeySecret = accesskeySecret;
    }

    public void setSmsSign(String smsSign) {
        this.smsSign = smsSign;
    }
}
