/*
 * Subclasses inherit the mapped id and the created and updated pairs; the created values are set
 * when a row is first saved, and the updated pair on every later save as well.
 */
package com.lannetra.server.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedBy;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

import lombok.Getter;
import lombok.Setter;

/**
 * Common columns of the t_ tables: auto-increment id, and the audit columns that JPA auditing
 * fills on save (the servers enable it; the auditor is the signed-in user where one is known).
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
@Getter
@Setter
public abstract class BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With IDENTITY the database assigns the id at insert, so it is null until the entity is
     * persisted, and Hibernate inserts at once on persist to read it back.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", columnDefinition = "bigint(20) NOT NULL AUTO_INCREMENT COMMENT '主键，自增'")
    protected Long id;

    @CreatedDate
    @Column(name = "created_at", columnDefinition = "datetime DEFAULT NULL COMMENT '创建时间'")
    private Date createdAt;

    /**
     * Set on creation and again on each update, unlike createdAt.
     */
    @LastModifiedDate
    @Column(name = "updated_at", columnDefinition = "datetime DEFAULT NULL COMMENT '更新时间'")
    private Date updatedAt;

    /**
     * String-typed, so the auditor the auditing setup supplies must be a String.
     */
    @CreatedBy
    @Column(name = "creator", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '创建人'")
    private String creator;

    @LastModifiedBy
    @Column(name = "updater", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '更新人'")
    private String updater;
}
