/*
 * Names the project whose branches and tags are wanted; validation rejects only a null project id.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
@ApiModel("获取项目分支和标签请求参数")
public class GetProjectBranchAndTagRequest {

    @NotNull(message = "项目ID不能为空")
    @ApiModelProperty("项目id")
    private String projectId;
}
