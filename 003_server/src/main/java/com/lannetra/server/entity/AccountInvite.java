/*
 * Maps one invite-code row: the random code an invite link is built from, the user who issued it
 * and the team it admits to. Both associations are lazy, so their getters may return uninitialized
 * proxies that need an open persistence session to read.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

/**
 * The JPA table annotation sets the real table name, while the Hibernate one only attaches the
 * table comment used in schema generation; both name t_account_invite and must change together.
 */
@Entity(name = "AccountInvite")
@Table(
        appliesTo = "t_account_invite",
        comment = "邀请码信息表"
)
@javax.persistence.Table(name = "t_account_invite")
public class AccountInvite extends BaseEntity {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_config_dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '团队'")
    @Where(clause = "deleted = 0")
    private OrgConfigDepartment orgConfigDepartment;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '邀请人'")
    @Where(clause = "deleted = 0")
    private User user;

    /**
     * The column is 12 characters wide and the setter does no length check, so longer codes do not
     * fit.
     */
    @Column(name = "invite_code", columnDefinition = "varchar(12) DEFAULT NULL COMMENT '邀请链接拼接字符（随机字符串）'")
    private String inviteCode;


    public OrgConfigDepartment getOrgConfigDepartment() {
        return orgConfigDepartment;
    }

    public User getUser() {
        return user;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setOrgConfigDepartment(OrgConfigDepartment orgConfigDepartment) {
        this.orgConfigDepartment = orgConfigDepartment;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }
}
