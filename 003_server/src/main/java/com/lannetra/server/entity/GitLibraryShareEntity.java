/*
 * Records an invitation that shares a Git repository project with another user. It holds the
 * project id, the owner's name, the invitee's username or email, the role level granted and the
 * state of the invitation. Unlike the other entities here it uses only the JPA @Table, so no table
 * comment is generated, and the entity name defaults to the class name.
 */
package com.lannetra.server.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "aicodehub_gitlab_project_share")
public class GitLibraryShareEntity extends StringBaseEntity implements Serializable {
    @Column(name = "project_id", columnDefinition = "varchar(255) DEFAULT NULL comment '项目ID'")
    private String projectId;

    @Column(name = "owner", columnDefinition = "varchar(255) DEFAULT NULL comment '所有者名称'")
    private String owner;

    @Column(name = "identifier", columnDefinition = "varchar(255) DEFAULT NULL comment '被邀请用户名或邮箱'")
    private String identifier;

    /**
     * Role levels step by 10: 10 Guest, 20 Reporter, 30 Developer, 40 Maintainer, 50 Owner.
     */
    @Column(name = "access_level", columnDefinition = "int(11) DEFAULT NULL comment '用户角色(10:访客Guest,20:报告者Reporter,30:开发者Developer,40:维护者Maintainer,50:所有者Owner)'")
    private Integer accessLevel;

    /**
     * -1 rejected, 0 pending, 1 accepted.
     */
    @Column(name = "status", columnDefinition = "int(11) DEFAULT NULL comment '-1已拒绝,0待处理,1已同意'")
    private Integer status;

    /**
     * Fixed so that deserialization does not fail on a computed version mismatch after
     * recompiling.
     */
    private static final long serialVersionUID = 1L;

    public String getProjectId() {
        return projectId;
    }

    public String getOwner() {
        return owner;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Integer getAccessLevel() {
        return accessLevel;
    }

    public Integer getStatus() {
        return status;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setAccessLevel(Integer accessLevel) {
        this.accessLevel = accessLevel;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
