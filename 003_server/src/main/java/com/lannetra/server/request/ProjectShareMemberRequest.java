/*
 * Carries the project ID and a map from member identifiers to numeric role codes for a
 * project-sharing request, with plain getters and setters.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * 项目成员分享请求
 */
public class ProjectShareMemberRequest {
    @NotNull(message = "项目ID不能为空")
    private String projectId;

    /**
     * This map has no constraint, unlike projectId, so it may be null or empty, and each key holds
     * only one role.
     */
    @ApiModelProperty("项目成员角色映射,key为用户名或邮箱,value为角色" +
            "(10:访客Guest,20:报告者Reporter,30:开发者Developer,40:维护者Maintainer,50:所有者Owner)")
    Map<String, Integer> members;

    public String getProjectId() {
        return projectId;
    }

    public Map<String, Integer> getMembers() {
        return members;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setMembers(Map<String, Integer> members) {
        this.members = members;
    }
}
