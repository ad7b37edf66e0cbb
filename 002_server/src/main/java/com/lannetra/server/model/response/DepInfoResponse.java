/*
 * Carries the details of one team back to a caller as a ResultResponse subtype: its identity,
 * description, the admin's username and name, member counts split by enabled and disabled state,
 * creation time, and the three display terms for team, team admin and team member. It is a plain
 * mutable bean. Every field is a wrapper type that stays null until its setter runs, and no method
 * reads or derives one field from another. The object is therefore only as complete as the code
 * that fills it.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("团队信息")
public class DepInfoResponse extends ResultResponse {
    @ApiModelProperty("团队id")
    private Long depId;

    @ApiModelProperty("团队名称")
    private String depName;

    @ApiModelProperty("简介")
    private String description;

    @ApiModelProperty("管理员用户名")
    private String username;

    @ApiModelProperty("管理员姓名")
    private String name;

    /**
     * enabledNum, disabledNum and memberNum are each set on their own, and nothing here makes
     * memberNum equal the other two added. For example, 3 enabled and 1 disabled only yields a
     * memberNum of 4 if the filling code sets 4.
     */
    @ApiModelProperty("启用成员数")
    private Integer enabledNum;

    @ApiModelProperty("禁用成员数")
    private Integer disabledNum;

    @ApiModelProperty("成员数")
    private Integer memberNum;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    /**
     * The three title fields are plain strings with no default here, so a null reaches the reader
     * as-is.
     */
    @ApiModelProperty("团队称谓")
    private String department;

    @ApiModelProperty("团队管理员称谓")
    private String departmentManager;

    @ApiModelProperty("团队成员称谓")
    private String departmentMember;

    public Long getDepId() {
        return depId;
    }

    public String getDepName() {
        return depName;
    }

    public String getDescription() {
        return description;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public Integer getEnabledNum() {
        return enabledNum;
    }

    public Integer getDisabledNum() {
        return disabledNum;
    }

    public Integer getMemberNum() {
        return memberNum;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getDepartment() {
        return department;
    }

    public String getDepartmentManager() {
        return departmentManager;
    }

    public String getDepartmentMember() {
        return departmentMember;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public void setDepName(String depName) {
        this.depName = depName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabledNum(Integer enabledNum) {
        this.enabledNum = enabledNum;
    }

    public void setDisabledNum(Integer disabledNum) {
        this.disabledNum = disabledNum;
    }

    public void setMemberNum(Integer memberNum) {
        this.memberNum = memberNum;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setDepartmentManager(String departmentManager) {
        this.departmentManager = departmentManager;
    }

    public void setDepartmentMember(String departmentMember) {
        this.departmentMember = departmentMember;
    }
}
