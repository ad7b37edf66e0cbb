/*
 * Adds mail notification settings to the shared ResultResponse fields. Two switches decide whether
 * notices go to users and to managers. The SMTP host, account, password and port are the values
 * used to send them. Every value is passed through unchanged by plain getters and setters.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "NoticeResponse", description = "通知返回列表")
public class NoticeResponse extends ResultResponse {

	private static final long serialVersionUID = 1L;

    /**
     * This flag and the next carry the same doc text, so in the generated docs only the field
     * names tell them apart; either may be null when unset.
     */
    @ApiModelProperty("通知发送")
    private Boolean noticeSendUser;

    @ApiModelProperty("通知发送")
    private Boolean noticeSendMgr;

    @ApiModelProperty("smtp服务器地址")
    private String smtpHost;

    @ApiModelProperty("smtp邮箱")
    private String smtpEmail;

    @ApiModelProperty("smtp密码")
    private String smtpPwd;

    /**
     * The port is kept as a String, so converting it to a number and checking its range happen
     * wherever the value is used.
     */
    @ApiModelProperty("smtp服务器端口")
    private String smtpPort;


    public Boolean getNoticeSendUser() {
        return noticeSendUser;
    }

    public Boolean getNoticeSendMgr() {
        return noticeSendMgr;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public String getSmtpEmail() {
        return smtpEmail;
    }

    public String getSmtpPwd() {
        return smtpPwd;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public void setNoticeSendUser(Boolean noticeSendUser) {
        this.noticeSendUser = noticeSendUser;
    }

    public void setNoticeSendMgr(Boolean noticeSendMgr) {
        this.noticeSendMgr = noticeSendMgr;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public void setSmtpEmail(String smtpEmail) {
        this.smtpEmail = smtpEmail;
    }

    public void setSmtpPwd(String smtpPwd) {
        this.smtpPwd = smtpPwd;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }
}
