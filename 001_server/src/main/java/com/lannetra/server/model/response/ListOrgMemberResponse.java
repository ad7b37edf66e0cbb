/*
 * Carries one organization-member row, combining the organization and its manager with the user's
 * identity, contact details, role, status and level. The fields use snake_case names, so the
 * accessors come out as getOrg_id, getUser_name and so on, and bean-based serializers derive
 * property names such as org_id and user_name from them. Every setter stores its argument
 * unchanged, and no field is checked or defaulted.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * Description: ListOrgMemberResponse //获取组织列表返回对象
 */
@ApiModel(value = "ListOrgMemberResponse", description = "获取组织列表")
public class ListOrgMemberResponse {

    @ApiModelProperty("组织编号")
    private Long org_id;

    /**
     * manager_id and manager_name are set independently of each other and of the user_ fields;
     * nothing here checks that they match.
     */
    @ApiModelProperty("管理员编号")
    private Long manager_id;

    @ApiModelProperty("管理员名称")
    private String manager_name;

    @ApiModelProperty("用户编号")
    private Long user_id;

    @ApiModelProperty("用户唯一标识")
    private String user_guid;

    @ApiModelProperty("用户名")
    private String user_name;

    @ApiModelProperty("用户邮箱")
    private String user_email;

    @ApiModelProperty("用户注册时间")
    private Date createdAt;

    @ApiModelProperty("用户角色")
    private String role;

    /**
     * status holds the code and statusValue its translated text. The caller must set both, since
     * neither is derived from the other.
     */
    @ApiModelProperty("状态编号")
    private Integer status;

    @ApiModelProperty("状态国际化内容")
    private String statusValue;

    @ApiModelProperty("手机")
    private String phone;

    @ApiModelProperty("姓名")
    private String nickname;

    /**
     * By its label, 0 is an ordinary user, 1 a super administrator, 2 a teacher and 3 a student;
     * any other Integer, or null, is stored as given.
     */
    @ApiModelProperty("0普通用户，1超级管理员，2老师，3学生")
    private Integer level;

    /**
     * Leaves every field null until the matching setter runs.
     */
    public ListOrgMemberResponse() {
    }

    public Long getOrg_id() {
        return org_id;
    }

    public Long getManager_id() {
        return manager_id;
    }

    public String getManager_name() {
        return manager_name;
    }

    public Long getUser_id() {
        return user_id;
    }

    public String getUser_guid() {
        return user_guid;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUser_email() {
        return user_email;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getRole() {
        return role;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public String getPhone() {
        return phone;
    }

    public String getNickname() {
        return nickname;
    }

    public Integer getLevel() {
        return level;
    }

    public void setOrg_id(Long org_id) {
        this.org_id = org_id;
    }

    public void setManager_id(Long manager_id) {
        this.manager_id = manager_id;
    }

    public void setManager_name(String manager_name) {
        this.manager_name = manager_name;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }

    public void setUser_guid(String user_guid) {
        this.user_guid = user_guid;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
