/*
 * Describes the caller's current team as a ResultResponse. It holds the team's id, name and
 * description, a role level labelled as the caller's team role, and the team's permission list as
 * a json-lib JSONArray. It also carries the three display terms and organisation-level facts: a
 * free flag, a balance and a status. All fields are wrapper types that stay null until set, and
 * each getter returns the stored reference.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import net.sf.json.JSONArray;

@ApiModel("当前团队信息")
public class DepJoinResponse extends ResultResponse {
    @ApiModelProperty("团队id")
    private Long id;

    @ApiModelProperty("团队名称")
    private String depName;

    @ApiModelProperty("简介")
    private String description;

    @ApiModelProperty("团队角色")
    private Integer level;

    /**
     * The JSONArray is stored and returned by reference, so a caller that edits the array from
     * getDepPermissions also changes this response.
     */
    @ApiModelProperty("团队权限")
    private JSONArray depPermissions;

    @ApiModelProperty("团队称谓")
    private String department;

    @ApiModelProperty("团队管理员称谓")
    private String departmentManager;

    @ApiModelProperty("团队成员称谓")
    private String departmentMember;

    /**
     * free and orgStatus are raw integer codes whose meanings are not defined in this class, so
     * compare them against the codes the producer uses.
     */
    @ApiModelProperty("机构是否免费")
    private Integer free;

    /**
     * balance is a Double, so sums built from it carry binary floating-point rounding; for
     * example, 0.1 plus 0.2 gives 0.30000000000000004.
     */
    @ApiModelProperty("余额")
    private Double balance;

    @ApiModelProperty("机构状态")
    private Integer orgStatus;

    public Long getId() {
        return id;
    }

    public String getDepName() {
        return depName;
    }

    public String getDescription() {
        return description;
    }

    public Integer getLevel() {
        return level;
    }

    public JSONArray getDepPermissions() {
        return depPermissions;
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

    public Integer getFree() {
        return free;
    }

    public Double getBalance() {
        return balance;
    }

    public Integer getOrgStatus() {
        return orgStatus;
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

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setDepPermissions(JSONArray depPermissions) {
        this.depPermissions = depPermissions;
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

    public void setFree(Integer free) {
        this.free = free;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public void setOrgStatus(Integer orgStatus) {
        this.orgStatus = orgStatus;
    }
}
