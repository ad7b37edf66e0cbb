/*
 * Request body that supplies the name of a new GPU type.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "CreateGpuTypeRequest", description = "新增GPU类型")
@Data
public class CreateGpuTypeRequest {
    @ApiModelProperty(value = "GPU类型名称", required = true)
    private String name;
}
