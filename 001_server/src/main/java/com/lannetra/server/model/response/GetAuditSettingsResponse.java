/*
 * Reports the current user and resource audit settings, each as an id plus its display text,
 * through plain getters and setters with no checks.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "GetAuditSettingsResponse", description = "获取审核设置返回对象")
public class GetAuditSettingsResponse {
    /**
     * Both id fields are boxed Long and stay null until set, so check for null before unboxing a
     * missing setting.
     */
    @ApiModelProperty(value = "用户审核状态id")
    private Long userAuditId;

    @ApiModelProperty(value = "用户审核状态")
    private String userAudit;

    @ApiModelProperty(value = "资源审核状态id")
    private Long resourceAuditId;

    @ApiModelProperty(value = "资源审核状态")
    private String resourceAudit;

    public Long getUserAuditId() {
        return userAuditId;
    }

    public String getUserAudit() {
        return userAudit;
    }

    public Long getResourceAuditId() {
        return resourceAuditId;
    }

    public String getResourceAudit() {
        return resourceAudit;
    }

    public void setUserAuditId(Long userAuditId) {
        this.userAuditId = userAuditId;
    }

    public void setUserAudit(String userAudit) {
        this.userAudit = userAudit;
    }

    public void setResourceAuditId(Long resourceAuditId) {
        this.resourceAuditId = resourceAuditId;
    }

    public void setResourceAudit(String resourceAudit) {
        this.resourceAudit = resourceAudit;
    }
}
