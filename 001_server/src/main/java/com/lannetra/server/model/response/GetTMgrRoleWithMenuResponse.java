/*
 * A role with the menus the UI displays for it.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

@ApiModel(value = "GetTMgrRoleWithMenuResponse", description = "角色及菜单")
@Data
public class GetTMgrRoleWithMenuResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("备注")
    private String remark;

    /**
     * Whether the role has menus; the nested menu list uses MgrRoleMenuResponse entries.
     */
    @ApiModelProperty("是否拥有菜单")
    private Boolean flag;

    @ApiModelProperty("菜单")
    private List<MgrRoleMenuResponse> menu;
}
