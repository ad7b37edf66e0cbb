/*
 * Names a group, the users picked for it and the management role level they should get. groupId
 * and level are the only fields bean validation requires.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * @Description 部门管理成员请求参数
*/
@ApiModel("部门管理成员请求参数")
public class RoleAllotRequest {

    @NotNull
    @ApiModelProperty("班级id")
    private Long groupId;

    @ApiModelProperty("选择用户")
    private List<Long> userSelects;

    @NotNull
    @ApiModelProperty("管理角色类型：2老师；3学生")
    private Integer level;

    public Long getGroupId() {
        return groupId;
    }

    public List<Long> getUserSelects() {
        return userSelects;
    }

    public Integer getLevel() {
        return level;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setUserSelects(List<Long> userSelects) {
        this.userSelects = userSelects;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
