/*
 * Names a department and the permission ids selected for it. Only depId is @NotNull, while
 * permissionSelects may be null or empty, and duplicate ids are not removed here.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

@ApiModel("部门权限请求参数")
public class AllotDepPermissionRequest {
    @NotNull
    @ApiModelProperty(value = "部门Id", required = true)
    private Long depId;

    @ApiModelProperty(value = "选择权限id")
    private List<Long> permissionSelects;

    public Long getDepId() {
        return depId;
    }

    public List<Long> getPermissionSelects() {
        return permissionSelects;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public void setPermissionSelects(List<Long> permissionSelects) {
        this.permissionSelects = permissionSelects;
    }
}
