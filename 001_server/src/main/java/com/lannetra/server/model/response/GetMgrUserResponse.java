/*
 * Carries one account out to the API, with its roles as a list of RolesResponse entries. It is a
 * plain bean that the server fills through setters and the serializer reads through getters. No
 * field has a default, so anything not set is null.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "GetMgrUserResponse", description = "账户信息返回对象")
public class GetMgrUserResponse {

    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("账号")
    private String name;

    @ApiModelProperty("密码")
    private String pwd;

    @ApiModelProperty("姓名")
    private String nickname;

    /**
     * The setter stores the given list itself and the getter returns that same list, so changes
     * made through either reference are shared.
     */
    @ApiModelProperty("角色")
    private List<RolesResponse> roles;

    @ApiModelProperty("电话")
    private String tel;

    /**
     * Here, required = true only marks the field in the generated Swagger docs; the class itself
     * never checks that email or noticeStatus is set.
     */
    @ApiModelProperty(value = "邮箱", required = true)
    private String email;

    /**
     * Notification switch: 0 off, 1 on. As an Integer, an unset value is null rather than 0.
     */
    @ApiModelProperty(value = "是否开启通知0表示不开启，１表示开启", required = true)
    private Integer noticeStatus;

    @ApiModelProperty("备注")
    private String remark;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPwd() {
        return pwd;
    }

    public String getNickname() {
        return nickname;
    }

    public List<RolesResponse> getRoles() {
        return roles;
    }

    public String getTel() {
        return tel;
    }

    public String getEmail() {
        return email;
    }

    public Integer getNoticeStatus() {
        return noticeStatus;
    }

    public String getRemark() {
        return remark;
    }

    public void setId(Long id) {
        this.id = id;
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

    public void setRoles(List<RolesResponse> roles) {
        this.roles = roles;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNoticeStatus(Integer noticeStatus) {
        this.noticeStatus = noticeStatus;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
