/*
 * Request body updating an organisation's name and the titles it uses for teams, managers and
 * members.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("修改机构信息请求参数")
public class OrgInfoRequest {
    /**
     * The only constrained field, null-checked where the request is validated.
     */
    @ApiModelProperty(value = "机构id", required = true)
    @NotNull
    private Long id;

    /**
     * Name and all three titles are unconstrained, so each may arrive null or empty.
     */
    @ApiModelProperty("机构名称")
    private String name;

    @ApiModelProperty("团队称谓")
    private String department;

    @ApiModelProperty("团队管理员称谓")
    private String departmentManager;

    @ApiModelProperty("团队成员称谓")
    private String departmentMember;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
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

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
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
