/*
 * Returned after an administrator logs in: identity, name, nickname, contact details, the login
 * token, notice status, login time and IP.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "MgrUserLoginResponse", description = "管理员登录信息")
@Data
public class MgrUserLoginResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("编号")
    private String guid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("昵称")
    private String nickname;

    @ApiModelProperty("邮箱")
    private String email;

    @ApiModelProperty("手机号")
    private String tel;

    @ApiModelProperty("登录token")
    private String token;

    @ApiModelProperty("通知状态")
    private Integer noticeStatus;

    @ApiModelProperty("登录时间")
    private Date loginTime;

    @ApiModelProperty("登录IP")
    private String ip;
}
