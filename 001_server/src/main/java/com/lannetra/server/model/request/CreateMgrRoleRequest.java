/*
 * Input for creating a management-side role: a required name, an optional remark and the ids of
 * the menus granted to the role.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "CreateMgrRoleRequest", description = "管理端角色权限创建")
public class CreateMgrRoleRequest {
    @ApiModelProperty(value = "角色名称", required = true)
    private String name;
    @ApiModelProperty(value = "描述", required = false)
    private String remark;
    @ApiModelProperty(value = "菜单ids", required = false)
    private List<Long> ids;

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public List<Long> getIds() {
        return ids;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}
