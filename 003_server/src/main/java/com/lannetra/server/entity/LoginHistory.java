/*
 * Records one login session in t_login_history: the user, the login and logout times, and the
 * address the login came from. The accessors read and write fields with no logic.
 */
package com.lannetra.server.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import javax.persistence.Table;

/**
 * 登录登出历史记录表
 */
@Entity(name = "LoginHistory")
@org.hibernate.annotations.Table(appliesTo = "t_login_history", comment = "登录历史信息表")
@Table(name = "t_login_history")
public class LoginHistory extends BaseEntity {
    /**
     * The user is loaded lazily, so getUser returns a proxy whose fields can be read only while
     * the persistence session is open.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联用户id'")
    private User user;
    @Column(name = "start", columnDefinition = "datetime DEFAULT NULL COMMENT '登录时间'")
    private Date start;
    /**
     * Both times are nullable, so end may be null, for example before a logout time is set.
     */
    @Column(name = "end", columnDefinition = "datetime DEFAULT NULL COMMENT '登出时间'")
    private Date end;
    @Column(name = "login_ip", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '登录ip'")
    private String loginIp;

    public User getUser() {
        return user;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public String getLoginIp() {
        return loginIp;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setLoginIp(String loginIp) {
        this.loginIp = loginIp;
    }
}
