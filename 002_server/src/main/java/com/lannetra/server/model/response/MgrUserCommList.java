/*
 * Holds the contact lists for two groups of administrators, the reviewers of user accounts and the
 * reviewers of environments. Each group has a list of email addresses and a list of phone numbers.
 * Unlike the other responses it neither extends ResultResponse nor has an @ApiModel annotation.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class MgrUserCommList {

    /**
     * These fields have no access modifier, so other classes in this package can read or replace
     * them directly without the setters. Each setter stores the caller's list itself, not a copy.
     */
    @ApiModelProperty("用户审核管理员邮箱")
    List<String> userAuditEmails;
    @ApiModelProperty("用户审核管理员手机")
    List<String> userAuditTels;
    @ApiModelProperty("环境审核管理员邮箱")
    List<String> resourceAuditEmails;
    @ApiModelProperty("环境审核管理员手机")
    List<String> resourceAuditTels;


    public List<String> getUserAuditEmails() {
        return userAuditEmails;
    }

    public void setUserAuditEmails(List<String> userAuditEmails) {
        this.userAuditEmails = userAuditEmails;
    }

    public List<String> getUserAuditTels() {
        return userAuditTels;
    }

    public void setUserAuditTels(List<String> userAuditTels) {
        this.userAuditTels = userAuditTels;
    }

    public List<String> getResourceAuditEmails() {
        return resourceAuditEmails;
    }

    public void setResourceAuditEmails(List<String> resourceAuditEmails) {
        this.resourceAuditEmails = resourceAuditEmails;
    }

    public List<String> getResourceAuditTels() {
        return resourceAuditTels;
    }

    public void setResourceAuditTels(List<String> resourceAuditTels) {
        this.resourceAuditTels = resourceAuditTels;
    }
}
