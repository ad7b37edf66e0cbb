/*
 * Stores a project invitation code in the aicodehub_project_invitation table, with fields and
 * accessors and no logic of its own. The project is referenced twice, by its local String id and
 * by the Long remote id. The inviter is a raw Long rather than a User relation, so the mapping
 * checks none of these links. Use limits and expiry are plain columns: any check that usedCount
 * stays within maxUses, or that expiresAt has not passed, must happen in the code that reads them.
 */
package com.lannetra.server.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 项目邀请实体类
 */
@Entity
@Table(name = "aicodehub_project_invitation")
public class ProjectInvitationEntity extends StringBaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 项目ID
     */
    @Column(name = "project_id")
    private String projectId;

    /**
     * 项目 远程ID
     */
    @Column(name = "gitlab_project_id")
    private Long gitlabProjectId;

    /**
     * 邀请码
     */
    @Column(name = "invitation_code")
    private String invitationCode;

    /**
     * 创建邀请码的用户ID
     */
    @Column(name = "inviter_id")
    private Long inviterId;

    /**
     * 其他成员可加入权限
     */
    @Column(name = "access_level")
    private Integer accessLevel;

    /**
     * 状态
     */
    @Column(name = "status")
    private Integer status;

    /**
     * 其他成员可以加入的最大人数
     */
    @Column(name = "max_uses")
    private Integer maxUses;

    /**
     * 邀请码使用次数
     */
    @Column(name = "used_count")
    private Integer usedCount;

    /**
     * 过期日期
     */
    @Column(name = "expires_at")
    private Date expiresAt;

    /**
     * 备注
     */
    @Column(name = "remarks")
    private String remarks;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public Long getGitlabProjectId() {
        return gitlabProjectId;
    }

    public void setGitlabProjectId(Long gitlabProjectId) {
        this.gitlabProjectId = gitlabProjectId;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

    public Long getInviterId() {
        return inviterId;
    }

    public void setInviterId(Long inviterId) {
        this.inviterId = inviterId;
    }

    public Integer getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(Integer accessLevel) {
        this.accessLevel = accessLevel;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getMaxUses() {
        return maxUses;
    }

    public void setMaxUses(Integer maxUses) {
        this.maxUses = maxUses;
    }

    public Integer getUsedCount() {
        return usedCount;
    }

    /**
     * Both counts are Integer wrappers, so a row may hold null, and callers must handle that
     * before unboxing or comparing them.
     */
    public void setUsedCount(Integer usedCount) {
        this.usedCount = usedCount;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    /**
     * Any Date is accepted here, including null or a time already past; the entity never compares
     * it with the current time.
     */
    public void setExpiresAt(Date expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
