/*
 * One parent-menu choice reduced to its id and name, with accessors, equals and hashCode generated
 * by @Data.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "ListMgrMenuParentMenuResponse", description = "上级菜单")
@Data
public class ListMgrMenuParentMenuResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("名称")
    private String name;
}
