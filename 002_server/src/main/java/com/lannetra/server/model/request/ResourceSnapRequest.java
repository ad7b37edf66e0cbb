/*
 * Supplies the name and optional remark for a development-environment snapshot.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("开发环境快照请求参数")
public class ResourceSnapRequest {
    @ApiModelProperty(value = "名称", required = true)
    @NotNull
    private String name;

    @ApiModelProperty("备注")
    private String remark;

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
