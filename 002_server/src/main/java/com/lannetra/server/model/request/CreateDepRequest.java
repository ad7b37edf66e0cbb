/*
 * Request body for creating a team.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("创建团队请求参数")
public class CreateDepRequest {
    @ApiModelProperty(value = "团队名称", required = true)
    @NotNull
    private String name;

    /**
     * Optional; stays null when omitted.
     */
    @ApiModelProperty("简介")
    private String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
