/*
 * One system configuration entry: name, value, remark and an encrypt marker, which is a String,
 * not a Boolean.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "GetSystemConfigsResponse", description = "系统配置详情")
@Data
public class GetSystemConfigsResponse {
    @ApiModelProperty("配置名称")
    private String configName;

    @ApiModelProperty("配置值")
    private String configValue;

    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("是否加密")
    private String encrypt;
}
