/*
 * Repository settings update for one project: four Boolean toggles and two regular-expression
 * naming rules. Every field except projectId is an unconstrained wrapper type, so an omitted field
 * stays null.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class ProjectRepoUpdateRequest {

    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @ApiModelProperty(value = "禁止开发者创建分支")
    private Boolean disableDevCreateBranch;

    @ApiModelProperty(value = "禁止开发者创建tag")
    private Boolean disableDevCreateTag;

    @ApiModelProperty(value = "合并请求PR预合并")
    private Boolean enablePrPremergeCheck;

    @ApiModelProperty(value = "启用GPG签名校验")
    private Boolean enableGpgValidation;

    /**
     * This class neither compiles nor checks the pattern string.
     */
    @ApiModelProperty(value = "分支名规则（正则表达式）")
    private String branchNamePattern;

    @ApiModelProperty(value = "tag名规则（正则表达式）")
    private String tagNamePattern;
}
