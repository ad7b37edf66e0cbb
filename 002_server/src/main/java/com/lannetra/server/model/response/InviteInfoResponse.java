/*
 * Describes an invitation to join a department, giving who sent it and which department it
 * targets, added to ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "加入部门邀请信息")
public class InviteInfoResponse extends ResultResponse {
    @ApiModelProperty(value = "邀请人用户名")
    private String username;

    @ApiModelProperty(value = "邀请人姓名")
    private String name;

    /**
     * depName and department are separate fields: the first is the department the inviter joined
     * and the second a custom name for it. Either can be null independently.
     */
    @ApiModelProperty(value = "邀请人加入部门")
    private String depName;

    @ApiModelProperty(value = "部门自定义名称")
    private String department;

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getDepName() {
        return depName;
    }

    public String getDepartment() {
        return department;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDepName(String depName) {
        this.depName = depName;
    }

    public void setDepartment(String department) {
        this.department = department;
    }
}
