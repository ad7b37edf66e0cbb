/*
 * Holds the body of a request that updates an existing project webhook. Bean validation rejects it
 * unless projectId, webhookId and url are non-null, and every other field is optional. Lombok
 * @Data generates the accessors, equals, hashCode and toString.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class ProjectWebhookUpdateRequest {

    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @NotNull(message = "webhookId不能为空")
    @ApiModelProperty(value = "webhookId", required = true)
    private Long webhookId;

    @ApiModelProperty(value = "Webhook URL", required = true, example = "https://example.com/webhook")
    @NotNull(message = "Webhook URL不能为空")
    private String url;

    @ApiModelProperty("是否启用SSL验证")
    private Boolean enableSslVerification = true;

    @ApiModelProperty("Webhook密钥")
    private String secretToken;

    @ApiModelProperty("是否监听推送事件")
    private Boolean pushEvents = true;

    @ApiModelProperty("是否监听标签推送事件")
    private Boolean tagPushEvents = false;

    @ApiModelProperty("是否监听合并请求事件")
    private Boolean mergeRequestsEvents = false;

    @ApiModelProperty("是否监听议题事件")
    private Boolean issuesEvents = false;

    @ApiModelProperty("是否监听Wiki页面事件")
    private Boolean wikiPageEvents = false;

    @ApiModelProperty("是否监听流水线事件")
    private Boolean pipelineEvents = false;

    @ApiModelProperty("是否监听作业事件")
    private Boolean jobEvents = false;

    @ApiModelProperty("是否监听部署事件")
    private Boolean deploymentEvents = false;

    @ApiModelProperty("是否监听发布事件")
    private Boolean releasesEvents = false;

    @ApiModelProperty("是否监听订阅事件")
    private Boolean enableSslVerificationEvents = false;

    @ApiModelProperty("推送事件分支过滤器")
    private String pushEventsBranchFilter;
}
