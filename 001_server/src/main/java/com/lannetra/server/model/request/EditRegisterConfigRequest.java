/*
 * Request body that edits one registration config entry, found by id, as a name and value pair.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "EditRegisterConfigRequest", description = "修改注册配置")
@Data
public class EditRegisterConfigRequest {
    @ApiModelProperty(value = "编号", required = true)
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("值")
    private String value;
}
