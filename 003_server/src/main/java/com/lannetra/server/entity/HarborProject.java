/*
 * Maps a Harbor project row, holding the Harbor-side id and name together with its owner,
 * organization, department and domain, its visibility and purpose, a capacity and a soft-delete
 * flag.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A Harbor project (image repository group) created for a department; projectId is the id Harbor
 * gave it.
 */
@Entity(name = "HarborProject")
@Table(appliesTo = "t_harbor_project", comment = "镜像仓库项目表")
@javax.persistence.Table(name = "t_harbor_project")
@Getter
@Setter
public class HarborProject extends BaseEntity {

    /**
     * Not a relation: it holds Harbor's numeric id, which is separate from the inherited row id.
     */
    @Column(name = "project_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT 'harbor项目id'")
    private Long projectId;

    @Column(name = "project_name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '项目名称'")
    private String projectName;

    /**
     * 0 private, 1 public; the column defaults to 0.
     */
    @Column(name = "is_public", columnDefinition = "int(1) DEFAULT '0' COMMENT '0私有 1公开'")
    private Integer isPublic;

    /**
     * 0 for development environments and model training, 1 for model serving; defaults to 0.
     */
    @Column(name = "type", columnDefinition = "int(1) DEFAULT '0' COMMENT '0开发环境和模型训练 1模型服务'")
    private Integer type;

    /**
     * Capacity given to the project in GB; -1 means unlimited.
     */
    @Column(name = "harbor_storage", columnDefinition = "int(11) DEFAULT '-1' COMMENT '镜像容量(GB) -1不限'")
    private Integer harborStorage;

    /**
     * Soft delete: 0 live, 1 deleted; the row stays in the table.
     */
    @Column(name = "deleted", columnDefinition = "int(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    /**
     * ManyToOne loads eagerly by default in JPA, so reading a project also loads its owner,
     * organization, department and domain.
     */
    @ManyToOne
    @JoinColumn(name = "owner_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '创建用户'")
    private User owner;

    @ManyToOne
    @JoinColumn(name = "org_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '组织'")
    private Organization organization;

    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;

    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;
}
