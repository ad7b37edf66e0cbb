/*
 * Names a user and the permission ids selected for that user. Only userId is @NotNull, while
 * permissionSelects may be null or empty, and duplicate ids are not removed here.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

@ApiModel("分配权限请求参数")
public class AllotPermissionRequest {
    @NotNull
    @ApiModelProperty(value = "用户id", required = true)
    private Long userId;

    @ApiModelProperty(value = "选择权限id")
    private List<Long> permissionSelects;

    public Long getUserId() {
        return userId;
    }

    public List<Long> getPermissionSelects() {
        return permissionSelects;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setPermissionSelects(List<Long> permissionSelects) {
        this.permissionSelects = permissionSelects;
    }
}
