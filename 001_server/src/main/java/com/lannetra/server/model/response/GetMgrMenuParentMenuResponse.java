/*
 * A candidate parent menu for the menu editor.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "GetMgrMenuParentMenuResponse", description = "上级菜单")
@Data
public class GetMgrMenuParentMenuResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * Set to 1 for the menu that is already the parent of the menu being edited.
     */
    @ApiModelProperty("1表示当前上级菜单")
    private Integer state;
}
