/*
 * Carries a status change for one user, identified by id.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 描述 用户状态修改对象
 */
@ApiModel(value = "UserStatusRequest", description = "修改用户状态")
public class UserStatusRequest {
    @ApiModelProperty(value = "编号", required = true)
    private Long id;
    /**
     * Documented values are -1 for disabled and 1 for enabled; the field is optional and unchecked
     * here, so null or any other integer is kept as given.
     */
    @ApiModelProperty(value = "用户状态  禁用 ：-1 ； 启用 ：1；", required = false)
    private Integer state;

    public Long getId() {
        return id;
    }

    public Integer getState() {
        return state;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
