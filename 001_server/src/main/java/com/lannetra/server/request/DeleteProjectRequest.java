/*
 * Request body naming the project to delete; when the request is validated, @NotBlank rejects a
 * null, empty or whitespace-only projectId.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import javax.validation.constraints.NotBlank;

import lombok.Data;

@ApiModel("删除项目请求参数")
@Data
public class DeleteProjectRequest {
    @NotBlank(message = "项目ID不能为空")
    @ApiModelProperty("项目id")
    private String projectId;
}
