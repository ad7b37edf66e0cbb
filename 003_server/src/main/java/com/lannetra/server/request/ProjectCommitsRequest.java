/*
 * Request body carrying a project's commit rules: a message-check regex, a file limit, signed-only
 * commits, a manager exemption and a force-push ban. Lombok @Data supplies the accessors.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 * 代码提交规则
 */
@Data
public class ProjectCommitsRequest {

    /**
     * Only the project ID is constrained. The boxed rule fields below carry no constraint and can
     * arrive as null.
     */
    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @ApiModelProperty("信息校验正则表达式")
    private String commitMsgVerifyRegex;

    @ApiModelProperty("提交文件限制")
    private Integer commitFileLimit;

    @ApiModelProperty("只允许带有验证的签名提交：true开启，false关闭")
    private Boolean onlyAllowSignedCommits;

    @ApiModelProperty("项目管理员的提交不受上述规则限制：true开启，false关闭")
    private Boolean managerCommitNotLimit;

    @ApiModelProperty("禁止强制推送：true开启，false关闭")
    private Boolean forcePushForbidden;
}
