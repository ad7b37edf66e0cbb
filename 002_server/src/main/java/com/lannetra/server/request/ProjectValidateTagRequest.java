/*
 * Body for checking a tag name in a project; only the project id is required, so tagName may
 * arrive null.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 * 项目Tag校验请求
 */
@Data
public class ProjectValidateTagRequest {
    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @ApiModelProperty("Tag名称")
    private String tagName;
}
