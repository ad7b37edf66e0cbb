/*
 * Sets a project's status. projectId must be non-blank when the request is validated; the Integer
 * status has no constraint and may be null.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import javax.validation.constraints.NotBlank;

import lombok.Data;

@ApiModel("修改项目状态请求参数")
@Data
public class UpdateProjectStatusRequest {
    @NotBlank(message = "项目ID不能为空")
    @ApiModelProperty("项目id")
    private String projectId;

    @ApiModelProperty("状态")
    private Integer status;
}
