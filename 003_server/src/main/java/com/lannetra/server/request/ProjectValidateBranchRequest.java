/*
 * Lombok @Data generates the accessors, and only projectId is checked. @NotNull lets an empty
 * string through, and branchName may be null.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 * 项目分支校验请求
 */
@Data
public class ProjectValidateBranchRequest {
    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @ApiModelProperty("分支名称")
    private String branchName;
}
