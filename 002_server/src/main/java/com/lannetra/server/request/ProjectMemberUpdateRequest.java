/*
 * Body for changing a project member's access level; Lombok's @Data supplies accessors, and null
 * fields are rejected when the caller validates the body.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 * 项目成员权限修改请求
 */
@Data
public class ProjectMemberUpdateRequest {
    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @NotNull(message = "用户ID不能为空")
    @ApiModelProperty("用户ID")
    private Long userId;

    /**
     * Only presence is checked; the levels 10 to 40 listed in the annotation are not enforced
     * here.
     */
    @NotNull(message = "权限级别不能为空")
    @ApiModelProperty("权限级别:10访客;20报告者;30开发者;40维护者")
    private Integer accessLevel;
}
