/*
 * Holds the settings for creating a project webhook: the target URL, an SSL-verification flag, a
 * secret token, per-event listening flags and a push branch filter. Lombok's @Data skips any
 * accessor already written by hand, so the explicit getters and setters below are the ones used.
 * Lombok still adds equals, hashCode and toString.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 * 项目Webhook创建请求
 */
@Data
public class ProjectWebhookCreateRequest {
    @NotNull(message = "项目ID不能为空")
    private String projectId;
    
    /**
     * The URL format is not checked. The example in the annotation is documentation only, and any
     * non-null string is accepted.
     */
    @NotNull(message = "Webhook URL不能为空")
    @ApiModelProperty(value = "Webhook URL", required = true, example = "https://example.com/webhook")
    private String url;
    
    /**
     * Field initializers supply the value used when nothing sets the field. Calling a setter with
     * null replaces the default with null, so these Boolean getters can return null.
     */
    @ApiModelProperty("是否启用SSL验证")
    private Boolean enableSslVerification = true;

    /**
     * There is no default, so the token stays null unless set.
     */
    @ApiModelProperty("Webhook密钥")
    private String secretToken;

    /**
     * Push events are the only event type on by default, and every other event flag starts false.
     */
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

    /**
     * This is a separate flag from enableSslVerification above: this one defaults to false, while
     * that one defaults to true.
     */
    @ApiModelProperty("是否监听订阅事件")
    private Boolean enableSslVerificationEvents = false;

    /**
     * There is no default and no syntax check here, so the filter is null unless set.
     */
    @ApiModelProperty("推送事件分支过滤器")
    private String pushEventsBranchFilter;

    // Getters and Setters
    public String getProjectId() { return projectId; }
    public String getUrl() { return url; }
    public Boolean getEnableSslVerification() { return enableSslVerification; }
    public String getSecretToken() { return secretToken; }
    public Boolean getPushEvents() { return pushEvents; }
    public Boolean getTagPushEvents() { return tagPushEvents; }
    public Boolean getMergeRequestsEvents() { return mergeRequestsEvents; }
    public Boolean getIssuesEvents() { return issuesEvents; }
    public Boolean getWikiPageEvents() { return wikiPageEvents; }
    public Boolean getPipelineEvents() { return pipelineEvents; }
    public Boolean getJobEvents() { return jobEvents; }
    public Boolean getDeploymentEvents() { return deploymentEvents; }
    public Boolean getReleasesEvents() { return releasesEvents; }
    public Boolean getEnableSslVerificationEvents() { return enableSslVerificationEvents; }
    public String getPushEventsBranchFilter() { return pushEventsBranchFilter; }
    /**
     * Setters assign the argument directly. Constraints are checked only when bean validation runs
     * on the object, not inside these methods.
     */
    public void setProjectId(String projectId) { this.projectId = projectId; }
    public void setUrl(String url) { this.url = url; }
    public void setEnableSslVerification(Boolean enableSslVerification) { this.enableSslVerification = enableSslVerification; }
    public void setSecretToken(String secretToken) { this.secretToken = secretToken; }
    public void setPushEvents(Boolean pushEvents) { this.pushEvents = pushEvents; }
    public void setTagPushEvents(Boolean tagPushEvents) { this.tagPushEvents = tagPushEvents; }
    public void setMergeRequestsEvents(Boolean mergeRequestsEvents) { this.mergeRequestsEvents = mergeRequestsEvents; }
    public void setIssuesEvents(Boolean issuesEvents) { this.issuesEvents = issuesEvents; }
    public void setWikiPageEvents(Boolean wikiPageEvents) { this.wikiPageEvents = wikiPageEvents; }
    public void setPipelineEvents(Boolean pipelineEvents) { this.pipelineEvents = pipelineEvents; }
    public void setJobEvents(Boolean jobEvents) { this.jobEvents = jobEvents; }
    public void setDeploymentEvents(Boolean deploymentEvents) { this.deploymentEvents = deploymentEvents; }
    public void setReleasesEvents(Boolean releasesEvents) { this.releasesEvents = releasesEvents; }
    public void setEnableSslVerificationEvents(Boolean enableSslVerificationEvents) { this.enableSslVerificationEvents = enableSslVerificationEvents; }
    public void setPushEventsBranchFilter(String pushEventsBranchFilter) { this.pushEventsBranchFilter = pushEventsBranchFilter; }
}
