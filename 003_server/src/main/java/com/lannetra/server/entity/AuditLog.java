/*
 * Maps one audit log row of a project; project and operator are plain string columns rather than
 * relations, so no join or foreign key ties them to other tables.
 */
package com.lannetra.server.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 项目审计日志：one operation on a project's settings, recorded with who did it.
 */
@Entity
@Table(name = "aicodehub_audit_log")
@Getter
@Setter
public class AuditLog extends StringBaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "project_id", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '项目ID'")
    private String projectId;

    @Column(name = "module", columnDefinition = "varchar(100) DEFAULT NULL COMMENT '所属模块'")
    private String module;

    @Column(name = "description", columnDefinition = "varchar(500) DEFAULT NULL COMMENT '操作描述'")
    private String description;

    @Column(name = "operator_id", columnDefinition = "varchar(64) DEFAULT NULL COMMENT '操作人ID'")
    private String operatorId;

    /**
     * Stored as text beside operatorId, so reading a log needs no user lookup.
     */
    @Column(name = "operator_name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '操作人'")
    private String operatorName;
}
