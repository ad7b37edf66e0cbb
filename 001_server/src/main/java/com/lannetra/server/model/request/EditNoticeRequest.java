/*
 * Request body for the email notification settings. It holds two on/off switches, one for
 * user-side and one for admin-side notices, plus the SMTP server connection details. Lombok
 * generates the getters and setters.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EditNoticeRequest {
    //用户端通知设置
    @ApiModelProperty(value = "用户端通知设置", required = true)
    private Boolean noticeSendUser;
    //管理短通知设置
    @ApiModelProperty(value = "管理短通知设置", required = true)
    private Boolean noticeSendMgr;
    @ApiModelProperty("smtp服务器地址")
    private String smtpHost;
    @ApiModelProperty("smtp邮箱")
    private String smtpEmail;
    @ApiModelProperty("smtp密码")
    private String smtpPwd;
    /**
     * The port is kept as a String, so nothing here checks that it is numeric or in range.
     */
    @ApiModelProperty("smtp服务器端口")
    private String smtpPort;
}
