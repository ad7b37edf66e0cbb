/*
 * Body for editing a project's description and home page URL; only projectId carries @NotNull, so
 * either editable field may be null.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 * 项目基础设置修改请求
 */
@Data
public class UpdateProjectBasicRequest {
    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @ApiModelProperty("描述")
    private String description;

    @ApiModelProperty("项目主页")
    private String projectWebUrl;
}
