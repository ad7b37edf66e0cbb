/*
 * Describes one team in lists. It holds the team's id, name and description, a team number held as
 * guid, the admin's id, username and name, the member count, creation and join times, the three
 * display terms, and the organisation name. Unlike DepInfoResponse, it has no ResultResponse base
 * and no enabled or disabled counts, but it adds guid, userId, joinAt and orgName. All fields are
 * wrapper types that stay null until set.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("团队")
public class DepartmentModel {
    @ApiModelProperty("团队id")
    private Long id;

    @ApiModelProperty("团队名称")
    private String depName;

    @ApiModelProperty("简介")
    private String description;

    /**
     * guid is a String labelled as the team number; nothing here checks its format or uniqueness.
     */
    @ApiModelProperty("团队编号")
    private String guid;

    /**
     * userId, username and name describe the team admin per the API labels. Each is set
     * separately, and nothing here links the three values to one another.
     */
    @ApiModelProperty("管理员id")
    private Long userId;

    @ApiModelProperty("管理员用户名")
    private String username;

    @ApiModelProperty("管理员姓名")
    private String name;

    @ApiModelProperty("成员数")
    private Integer memberNum;

    /**
     * Per the labels, createdAt is when the team was created and joinAt is when it was joined.
     * joinAt stays null unless the filling code sets it.
     */
    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("加入时间")
    private Date joinAt;

    @ApiModelProperty("团队称谓")
    private String department;

    @ApiModelProperty("团队管理员称谓")
    private String departmentManager;

    @ApiModelProperty("团队成员称谓")
    private String departmentMember;

    /**
     * orgName names the owning organisation and carries the same label that DepSelectModel uses.
     */
    @ApiModelProperty("机构名称")
    private String orgName;

    public Long getId() {
        return id;
    }

    public String getDepName() {
        return depName;
    }

    public String getDescription() {
        return description;
    }

    public String getGuid() {
        return guid;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public Integer getMemberNum() {
        return memberNum;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getJoinAt() {
        return joinAt;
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

    public String getOrgName() {
        return orgName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDepName(String depName) {
        this.depName = depName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMemberNum(Integer memberNum) {
        this.memberNum = memberNum;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setJoinAt(Date joinAt) {
        this.joinAt = joinAt;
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

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
}
