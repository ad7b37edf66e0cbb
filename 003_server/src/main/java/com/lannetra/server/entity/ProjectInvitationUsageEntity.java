/*
 * Stores one row in aicodehub_project_invitation_usage each time an invitation is used, holding
 * which invitation, which user and when. Both ids are plain string columns, not JPA associations,
 * so loading a row never loads the invitation or user. The class declares no key column of its
 * own; it extends StringBaseEntity.
 */
package com.lannetra.server.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 项目邀请使用记录实体类
 */
@Entity
@Table(name = "aicodehub_project_invitation_usage")
public class ProjectInvitationUsageEntity extends StringBaseEntity implements Serializable {
    /**
     * Fixed at 1, so serialized instances stay compatible until this value is changed by hand.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 邀请ID
     */
    @Column(name = "invitation_id")
    private String invitationId;

    /**
     * 使用人ID
     */
    @Column(name = "system_user_id")
    private String systemUserId;

    /**
     * 使用时间
     */
    @Column(name = "used_at")
    private Date usedAt;

    /**
     * 获取邀请ID
     */
    public String getInvitationId() {
        return invitationId;
    }

    /**
     * 获取使用人ID
     */
    public String getSystemUserId() {
        return systemUserId;
    }

    /**
     * 获取使用时间
     */
    public Date getUsedAt() {
        return usedAt;
    }

    /**
     * 设置邀请ID
     */
    public void setInvitationId(String invitationId) {
        this.invitationId = invitationId;
    }

    /**
     * 设置使用人ID
     */
    public void setSystemUserId(String systemUserId) {
        this.systemUserId = systemUserId;
    }

    /**
     * 设置使用时间
     */
    public void setUsedAt(Date usedAt) {
        // The caller's Date object is kept as is, not copied, so changing it afterwards also
        // changes this entity's usedAt.
        this.usedAt = usedAt;
    }
}
