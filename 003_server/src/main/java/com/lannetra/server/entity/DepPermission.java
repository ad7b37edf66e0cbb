/*
 * Links a department to a permission, one row of t_account_dep_permission per pair, as an entity
 * with its own generated id rather than a bare join table. Unlike the other entities in this
 * package it does not extend BaseEntity and has no Hibernate table comment.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * <p>部门权限关联表</p>
 *
 */
@Entity
@Table(name = "t_account_dep_permission")
public class DepPermission {

    /**
     * The id comes from the database auto-increment at insert, so it stays null on a new object
     * until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(columnDefinition = "bigint(20) NOT NULL AUTO_INCREMENT")
    private Long id;

    /**
     * Both foreign keys are declared NO_CONSTRAINT, so schema generation adds no database
     * constraint and an id may point to a missing row, which makes Hibernate fail when it loads
     * that reference.
     */
    @ManyToOne
    @JoinColumn(name = "dep_id", columnDefinition = "bigint(20) DEFAULT NULL", foreignKey = @ForeignKey(name = "none", value = ConstraintMode.NO_CONSTRAINT))
    private OrgConfigDepartment department;

    @ManyToOne
    @JoinColumn(name = "permission_id", columnDefinition = "bigint(20) DEFAULT NULL", foreignKey = @ForeignKey(name = "none", value = ConstraintMode.NO_CONSTRAINT))
    private Permission permission;

    public Long getId() {
        return id;
    }

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public Permission getPermission() {
        return permission;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }
}
