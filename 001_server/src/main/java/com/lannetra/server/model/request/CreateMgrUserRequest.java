/*
 * Collects the fields needed to create a management account: login name, password, display name,
 * phone, email, an optional remark, the role to assign and a notification switch. It is a plain
 * bean with no validation annotations. The required flags in its Swagger metadata therefore only
 * document the API, and nothing in this class rejects missing values.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "CreateMgrUserRequest", description = "账号创建请求对象")
public class CreateMgrUserRequest {
    @ApiModelProperty(value = "账号", required = true)
    private String name;
    @ApiModelProperty(value = "密码", required = true)
    private String pwd;
    @ApiModelProperty(value = "姓名", required = true)
    private String nickname;
    @ApiModelProperty(value = "电话", required = true)
    private String tel;
    @ApiModelProperty(value = "邮箱", required = true)
    private String email;
    @ApiModelProperty(value = "描述", required = false)
    private String remark;
    @ApiModelProperty(value = "角色id", required = true)
    private Long roleId;
    @ApiModelProperty(value = "是否开启通知0表示不开启，１表示开启", required = true)
    private Integer noticeStatus;

    public String getName() {
        return name;
    }

    public String getPwd() {
        return pwd;
    }

    public String getNickname() {
        return nickname;
    }

    public String getTel() {
        return tel;
    }

    public String getEmail() {
        return email;
    }

    public String getRemark() {
        return remark;
    }

    public Long getRoleId() {
        return roleId;
    }

    public Integer getNoticeStatus() {
        return noticeStatus;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public void setNoticeStatus(Integer noticeStatus) {
        this.noticeStatus = noticeStatus;
    }

}
