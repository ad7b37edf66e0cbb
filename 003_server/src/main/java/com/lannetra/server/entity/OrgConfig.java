/*
 * Stores organization configuration entries in t_account_org_configs. Each entry has a name, a
 * level (1 department, 2 department admin, 3 department member), a soft-delete flag and a
 * many-to-one link to its Organization. It owns a one-to-many list of OrgConfigDepartment rows
 * mapped by their orgConfig field. That list is filtered by @Where to rows with deleted = 0, and
 * all operations cascade to it.
 */
package com.lannetra.server.entity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Where;

/**
 * 组织配置信息表
 *
 */
@Entity(name="OrgConfig")
@org.hibernate.annotations.Table(appliesTo = "t_account_org_configs",comment = "组织配置信息表")
@Table(name = "t_account_org_configs")
public class OrgConfig extends BaseEntity {
    /**
     * 名称
     */
    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '名称'")
    private String name;

    /**
     * 级别：1部门，2部门管理员，3部门成员
     */
    @Column(name = "level", columnDefinition = "int(11) DEFAULT NULL COMMENT '级别：1部门，2部门管理员，3部门成员'")
    private Integer level;

    /**
     * 关联组织
     */
    @ManyToOne
    @JoinColumn(name = "org_id", referencedColumnName = "id",
            columnDefinition = "bigint(20) DEFAULT NULL COMMENT '组织编号'")
    private Organization organization;

    /**
     * 0表示可用，1表示删除
     */
    @Column(name = "deleted", columnDefinition = "tinyint(11) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    /**
     * 部门
     */
    @Where(clause = "deleted = 0")
    @OneToMany(mappedBy = "orgConfig", cascade=CascadeType.ALL, fetch = FetchType.LAZY)
    private List<OrgConfigDepartment> department;

    public String getName() {
        return name;
    }

    public Integer getLevel() {
        return level;
    }

    public Organization getOrganization() {
        return organization;
    }

    public Integer getDeleted() {
        return deleted;
    }

    /**
     * Lazy and filtered: only departments with deleted = 0 are loaded, and reading them needs an
     * open session. A department flagged 1 drops out of the list only when the collection is next
     * loaded.
     */
    public List<OrgConfigDepartment> getDepartment() {
        return department;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    /**
     * Setting 1 is a field update, not a removal. The cascade therefore does not delete the
     * departments.
     */
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    /**
     * With cascade ALL, persisting, merging or removing this config does the same to the listed
     * departments. The department side owns the foreign key through orgConfig, so each department
     * must point back to this object for the link to be saved.
     */
    public void setDepartment(List<OrgConfigDepartment> department) {
        this.department = department;
    }
}
