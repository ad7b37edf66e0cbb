/*
 * Records how a user account came to exist: its registration type plus an inviter and an inviting
 * team. The user link is one-to-one through user_id, while inviter and team are many-to-one, so
 * one inviter or team can appear on many registrations. The team column shares the name
 * org_config_dep_id with the invite table.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import org.hibernate.annotations.Table;

@Entity(name = "AccountUserRegister")
@Table(
        appliesTo = "t_account_user_register",
        comment = "用户注册信息表"
)
@javax.persistence.Table(name = "t_account_user_register")
public class AccountUserRegister extends BaseEntity{

    @OneToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '用户'")
    private User user;

    @ManyToOne
    @JoinColumn(name = "inviter_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '邀请人'")
    private User inviter;

    @ManyToOne
    @JoinColumn(name = "org_config_dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '邀请团队'")
    private OrgConfigDepartment dep;

    /**
     * Registration type: 0 added from the management side, 1 self-registered on the user side, 2
     * registered through an invite, 3 added by a user-side administrator; the column has no
     * default.
     */
    @Column(name = "type", columnDefinition = "int(1) DEFAULT NULL COMMENT '0管理端添加；1用户端注册；2邀请注册；3用户端管理员添加'")
    private Integer type;

    public User getUser() {
        return user;
    }

    public User getInviter() {
        return inviter;
    }

    public OrgConfigDepartment getDep() {
        return dep;
    }

    public Integer getType() {
        return type;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setInviter(User inviter) {
        this.inviter = inviter;
    }

    public void setDep(OrgConfigDepartment dep) {
        this.dep = dep;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
