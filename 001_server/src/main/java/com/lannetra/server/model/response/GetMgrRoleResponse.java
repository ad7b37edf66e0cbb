/*
 * Id and name of an administrator role, for role pick lists.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "GetMgrRoleResponse", description = "管理员角色")
@Data
public class GetMgrRoleResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("名称")
    private String name;
}
