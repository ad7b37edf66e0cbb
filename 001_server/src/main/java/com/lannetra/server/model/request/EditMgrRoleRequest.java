/*
 * Edits a role's name and remark and, through ids, the menu ids the role should be linked to.
 */
package com.lannetra.server.model.request;

import java.util.List;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * Swagger marks id and name as required; ids and remark are optional in the schema.
 */
@ApiModel(value = "EditMgrRoleRequest", description = "修改管理员角色")
@Data
public class EditMgrRoleRequest {
    @ApiModelProperty(value = "角色编号", required = true)
    private Long id;

    @ApiModelProperty(value = "角色名称", required = true)
    private String name;

    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("菜单编号列表")
    private List<Long> ids;
}
