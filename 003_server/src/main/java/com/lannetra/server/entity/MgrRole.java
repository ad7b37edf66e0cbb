/*
 * Maps a management role to t_mgr_role and links it to menus through t_mgr_permission and to users
 * through t_mgr_user_role. Unlike MgrUser and MgrOperationLog, it does not extend BaseEntity. It
 * declares its own id, timestamps and guid and implements Serializable directly. Nothing in the
 * class fills createdAt, updatedAt or guid, so they stay null unless set through their setters.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Table;

@Entity(name = "MgrRole")
@Table(appliesTo = "t_mgr_role", comment = "管理端角色表")
@javax.persistence.Table(name = "t_mgr_role")
public class MgrRole implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * GenerationType.AUTO leaves the id strategy to the Hibernate dialect. The id is null on a new
     * instance until persist assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", columnDefinition = "datetime DEFAULT NULL")
    private Date createdAt;
    @Column(columnDefinition = "varchar(255) DEFAULT NULL")
    private String guid;
    /**
     * Only name and remark in this class carry OperatorLogCompar.
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.name")
    @Column(columnDefinition = "varchar(255) DEFAULT NULL")
    private String name;
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.remark")
    @Column(columnDefinition = "varchar(255) DEFAULT NULL")
    private String remark;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", columnDefinition = "datetime DEFAULT NULL")
    private Date updatedAt;

    /**
     * EAGER, so every load of a role also reads its menus through t_mgr_permission, and a query
     * returning many roles pulls all of their menus. NO_CONSTRAINT keeps generated DDL from adding
     * foreign keys on role_id and menu_id.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "t_mgr_permission", joinColumns = {
            @JoinColumn(name = "role_id", referencedColumnName = "id", columnDefinition = "bigint(20)", foreignKey = @ForeignKey(name = "none", value = ConstraintMode.NO_CONSTRAINT))}, inverseJoinColumns = {
            @JoinColumn(name = "menu_id", referencedColumnName = "id", columnDefinition = "bigint(20)", foreignKey = @ForeignKey(name = "none", value = ConstraintMode.NO_CONSTRAINT))})
    private List<MgrMenu> mgrMenu;

    /**
     * This list and MgrUser.roles both map t_mgr_user_role, with role_id and user_id swapped and
     * no mappedBy on either side. Hibernate therefore manages each list as its own association,
     * and a change made through one list shows in the other only after a reload.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_mgr_user_role", joinColumns = {
            @JoinColumn(name = "role_id", referencedColumnName = "id", columnDefinition = "bigint(20)", foreignKey = @ForeignKey(name = "none", value = ConstraintMode.NO_CONSTRAINT))}, inverseJoinColumns = {
            @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20)", foreignKey = @ForeignKey(name = "none", value = ConstraintMode.NO_CONSTRAINT))})
    private List<MgrUser> mgrUser;
    /**
     * 是否是超级管理员
     */
    @Column(columnDefinition = "int(2) DEFAULT '0' COMMENT '1超级管理员，0普通权限'")
    private Integer level;

    /**
     * Getters return the collection fields themselves, so callers edit the managed lists in place.
     * A new MgrRole has null lists until setMgrMenu or setMgrUser is called.
     */
    public Long getId() {
        return id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public List<MgrMenu> getMgrMenu() {
        return mgrMenu;
    }

    public List<MgrUser> getMgrUser() {
        return mgrUser;
    }

    public Integer getLevel() {
        return level;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setMgrMenu(List<MgrMenu> mgrMenu) {
        this.mgrMenu = mgrMenu;
    }

    public void setMgrUser(List<MgrUser> mgrUser) {
        this.mgrUser = mgrUser;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
