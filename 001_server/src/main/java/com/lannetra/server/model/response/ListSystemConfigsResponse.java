/*
 * One system configuration row with name, value, remark, and create and update Dates. The value is
 * a String, so any typed use needs parsing by the caller.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "ListSystemConfigsResponse", description = "系统配置列表")
@Data
public class ListSystemConfigsResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("配置名称")
    private String configName;

    @ApiModelProperty("配置值")
    private String configValue;

    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("创建时间")
    private Date createTime;

    @ApiModelProperty("更新时间")
    private Date updateTime;
}
