/*
 * One menu level, given as an integer paired with its display name, with accessors and equality
 * from Lombok's @Data.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "ListMgrMenuLevelResponse", description = "菜单级别")
@Data
public class ListMgrMenuLevelResponse {
    @ApiModelProperty("级别")
    private Integer level;

    @ApiModelProperty("名称")
    private String name;
}
