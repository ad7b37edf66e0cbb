/*
 * Records a user's membership in a department together with the user's role and enabled state
 * there, one row of t_account_org_config_dep_users for each link.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

/**
 * <p> 部门用户信息</p>
 *
 */
@Entity(name = "DepUsers")
@Table(appliesTo = "t_account_org_config_dep_users", comment = "部门用户信息表")
@javax.persistence.Table(name = "t_account_org_config_dep_users")
public class DepUsers extends BaseEntity {

    @Where(clause = "deleted = 0")
    @ManyToOne
    @JoinColumn(name = "org_config_dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL")
    private OrgConfigDepartment department;

    /**
     * The user side of the link is a plain owning to-one mapping, so setting user writes user_id.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL")
    private User user;

    /**
     * type is a role code whose database default is 3, a plain member; a new DepUsers holds null
     * until it is set, and the default only applies when an insert leaves the column out.
     */
    @Column(name = "type", columnDefinition = "int(1) DEFAULT '3' COMMENT '1超级管理员；2管理员；3成员'")
    private Integer type;

    /**
     * state uses -1 for disabled and 1 for enabled, with a default of 1; no other value is
     * described and nothing here checks it.
     */
    @Column(name = "state", columnDefinition = "int(1) DEFAULT '1' COMMENT '用户状态  禁用 ：-1 ； 启用 ：1'")
    private Integer state;

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public User getUser() {
        return user;
    }

    public Integer getType() {
        return type;
    }

    public Integer getState() {
        return state;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
