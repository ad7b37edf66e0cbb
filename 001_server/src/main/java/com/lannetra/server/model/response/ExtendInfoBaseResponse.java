/*
 * One user extension entry: its id, value and remark, with snake_case field names.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "ExtendInfoBaseResponse", description = "用户扩展信息")
@Data
public class ExtendInfoBaseResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("扩展信息值")
    private String config_value;

    @ApiModelProperty("扩展信息备注")
    private String config_remark;
}
