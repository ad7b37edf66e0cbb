/*
 * Carries the fields for creating a GitLab project for a model, and each field must be non-null.
 * The model name pattern requires 2 to 100 characters that start and end with a letter or digit,
 * with only letters, digits, _, . or - between them. For example, "my_model.v2" passes, while
 * "_model" and the single character "a" fail.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;

/**
 * 创建gitlab项目请求对象
 *
 */
@Data
@ApiModel(value = "CreateGitlabProjectRequest", description = "创建gitlab项目请求对象")
public class CreateGitlabProjectRequest {

    /**
     * 模型名称
     */
    @ApiModelProperty(value = "模型名称", required = true)
    @NotNull(message = "模型名称不能为空")
    @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_.\\-]{0,98}[a-zA-Z0-9]$", message = "模型名称必须是长度2-100首尾是字母或数字且中间只能包含_.-符号的字符串")
    private String modelName;

    /**
     * Required like the other fields, but unlike the model name it is not checked against any
     * pattern.
     */
    @ApiModelProperty(value = "模型id", required = true)
    @NotNull(message = "模型id不能为空")
    private String modelId;

    /**
     * 授权模板
     */
    @ApiModelProperty(value = "授权模板", required = true)
    @NotNull(message = "授权模板不能为空")
    private String licenseLabelId;

    /**
     * 是否公开
     */
    @ApiModelProperty(value = "是否公开(1公开 0私有)", required = true)
    @NotNull(message = "是否公开不能为空")
    private Integer publicFlag;
}
