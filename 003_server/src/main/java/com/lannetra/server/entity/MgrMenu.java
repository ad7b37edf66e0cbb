/*
 * Maps a row of t_mgr_menu, one entry in the management console menu tree. Entries form a
 * hierarchy through the lazily loaded parentMenu link. Each entry carries display data (name,
 * path, icon, order), an enable flag, a licence filter and the REST path pattern that bounds its
 * permission scope. Unlike the other entities, it declares its own generated id and timestamps
 * instead of extending a base class, and it holds a transient permission map that is never stored.
 */
package com.lannetra.server.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.Table;

@Entity(name = "MgrMenu")
@Table(appliesTo = "t_mgr_menu", comment = "管理端菜单表")
@javax.persistence.Table(name = "t_mgr_menu")
public class MgrMenu implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Not persisted, so it is null after a load until a caller fills it. JPA Transient does not
     * affect Java serialization, so the map still travels with a serialized instance.
     */
    @Transient
    private Map<String, String> persmissions;

    /**
     * GenerationType.AUTO lets the provider choose the id strategy for the database in use.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", columnDefinition = "datetime DEFAULT NULL")
    private Date createdAt;

    /**
     * Unlike Materials, guid has no generated default here, so it stays null unless a caller sets
     * it.
     */
    @Column(columnDefinition = "varchar(255) DEFAULT NULL")
    private String guid;

    /**
     * Sort position among menus. As a primitive int it starts at 0 on new instances, even though
     * the column allows null.
     */
    @Column(name = "menu_order", columnDefinition = "int(11) DEFAULT NULL")
    private int menuOrder;

    @Column(columnDefinition = "varchar(255) DEFAULT NULL")
    private String name;

    @Column(columnDefinition = "varchar(255) DEFAULT NULL")
    private String path;

    @Column(columnDefinition = "varchar(255) DEFAULT NULL")
    private String description;

    @Column(columnDefinition = "int(11) DEFAULT NULL")
    private int type;

    /**
     * 1 means enabled and 0 disabled. Because the field is a primitive, a new instance starts at
     * 0, that is disabled, until it is set.
     */
    @Column(columnDefinition = "int(11) DEFAULT NULL COMMENT '0禁用，1启用'")
    private int state;

    @Column(columnDefinition = "varchar(255) DEFAULT NULL")
    private String cssid;

    @Column(columnDefinition = "varchar(255) DEFAULT NULL COMMENT '图标样式'")
    private String icon;

    /**
     * Path pattern whose ** wildcard covers every URL under a prefix, marking the permission scope
     * the menu stands for.
     */
    @Column(name = "rest_url", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '权限范围如(/v1.1/mgr/user/**)'")
    private String restUrl;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", columnDefinition = "datetime DEFAULT NULL")
    private Date updatedAt;

    /**
     * Lazy, so the parent is fetched only on first access, and a session must be open at that
     * point. NO_CONSTRAINT tells schema generation to create no database foreign key, so
     * parent_menu_id may hold an id with no matching row.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_menu_id", columnDefinition = "bigint(20) DEFAULT NULL", foreignKey = @ForeignKey(name = "none", value = ConstraintMode.NO_CONSTRAINT))
    private MgrMenu parentMenu;

    /**
     * 1 means only the professional edition has this menu, 2 only the basic edition, and null or 0
     * means both.
     */
    @Column(name = "license_type", columnDefinition = "int(11) DEFAULT NULL COMMENT '1表示专业版才有，2表示基础版才有，空或者0表示都有'")
    private Integer licenseType;

    /**
     * Returns whatever map was last set, which is null for a freshly loaded menu.
     */
    public Map<String, String> getPersmissions() {
        return persmissions;
    }

    public Long getId() {
        return id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getGuid() {
        return guid;
    }

    public int getMenuOrder() {
        return menuOrder;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public String getCssid() {
        return cssid;
    }

    public String getIcon() {
        return icon;
    }

    public String getRestUrl() {
        return restUrl;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * May return an uninitialized lazy proxy; reading its fields after the session closes fails
     * with a lazy initialization error.
     */
    public MgrMenu getParentMenu() {
        return parentMenu;
    }

    public Integer getLicenseType() {
        return licenseType;
    }

    public void setPersmissions(Map<String, String> persmissions) {
        this.persmissions = persmissions;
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

    public void setMenuOrder(int menuOrder) {
        this.menuOrder = menuOrder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCssid(String cssid) {
        this.cssid = cssid;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setRestUrl(String restUrl) {
        this.restUrl = restUrl;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Only the child-to-parent side is stored; no child collection exists that would need to be
     * kept in step.
     */
    public void setParentMenu(MgrMenu parentMenu) {
        this.parentMenu = parentMenu;
    }

    public void setLicenseType(Integer licenseType) {
        this.licenseType = licenseType;
    }
}
