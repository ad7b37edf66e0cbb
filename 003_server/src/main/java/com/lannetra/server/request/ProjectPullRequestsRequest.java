/*
 * Pull-request policy settings for one project: a title prefix and four Boolean switches. Wrapper
 * Booleans stay null, not false, when a field is omitted.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class ProjectPullRequestsRequest {

    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @ApiModelProperty(value = "设置轻量级pr的标题前缀")
    private String prTitlePrefix;

    @ApiModelProperty(value = "禁止合入自己创建的Pull Request：true-禁止，false-允许")
    private Boolean enablePreventAuthorMerge;

    /**
     * Here true means allowed, whereas for enablePreventAuthorMerge true means forbidden.
     */
    @ApiModelProperty(value = "允许管理员强制合入：true-允许，false-禁止")
    private Boolean allowMaintainerToPush;

    @ApiModelProperty(value = "关闭 PR 后允许重新打开：true-允许，false-禁止")
    private Boolean afterDisablingPrAllowedReopened;

    @ApiModelProperty(value = "将自动合并的 PR 状态标记为关闭状态：true-开启，false-关闭")
    private Boolean autoMergedPrSignClose;
}
