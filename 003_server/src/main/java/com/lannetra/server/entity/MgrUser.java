/*
 * Maps a management user to t_mgr_user: login name, encrypted password, contact details, enabled
 * flag, a token, notification settings, last login time and IP, a count and time of failed logins,
 * and roles through t_mgr_user_role. The id and other inherited columns come from BaseEntity. The
 * class only holds these values. No method here checks a password, counts failures or changes the
 * token, so each field changes only through its setter.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

import org.hibernate.annotations.Table;

@Entity(name = "MgrUser")
@Table(appliesTo = "t_mgr_user", comment = "管理端用户表")
@javax.persistence.Table(name = "t_mgr_user")
public class MgrUser extends BaseEntity {

    /**
     * varchar(36) is the length of a UUID in its standard hyphenated text form. The class does not
     * generate the value itself.
     */
    @Column(name = "guid", columnDefinition = "varchar(36) DEFAULT NULL")
    private String guid;
    /**
     * 用户名
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.account")
    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '用户名'")
    private String name;
    /**
     * 密码(已加密)
     */
    @Column(name = "pwd", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '密码(已加密)'")
    private String pwd;
    /**
     * 用户邮箱
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.email")
    @Column(name = "email", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '用户邮箱'")
    private String email;
    /**
     * 用户手机号码
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.tel")
    @Column(name = "tel", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '用户手机号码'")
    private String tel;
    /**
     * 姓名
     */
    @Column(name = "nickname", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '姓名'")
    private String nickname;
    /**
     * 0禁用，1启用
     */
    @Column(name = "active", columnDefinition = "int(2) DEFAULT '1' COMMENT '0禁用，1启用'")
    private Integer active;
    /**
     * Held as text of up to 1000 characters and returned unchanged by getToken.
     */
    @Column(name = "token", columnDefinition = "varchar(1000) DEFAULT NULL")
    private String token;
    /**
     * "[{\"remark\":\"用户审核\",\"power\":\"1\"},{\"remark\":\"环境审核\",\"power\":\"2\"}]
     */
    @Column(name = "notice_type", columnDefinition = "varchar(1000) DEFAULT NULL COMMENT '[{\"remark\":\"用户审核\",\"power\":\"1\"},{\"remark\":\"环境审核\",\"power\":\"2\"}]'")
    private String noticeType;
    /**
     * 0表示未启用，１表示启用'
     */
    @Column(name = "notice_status", columnDefinition = "int(2) DEFAULT NULL COMMENT '0表示未启用，１表示启用'")
    private Integer noticeStatus;
    /**
     * 最近登陆时间
     */
    @Column(name = "login_time", columnDefinition = "datetime DEFAULT NULL")
    private Date loginTime;
    /**
     * 最近登陆IP
     */
    @Column(name = "ip", columnDefinition = "varchar(255) DEFAULT NULL")
    private String ip;
    /**
     * 描述
     */
    @Column(name = "remark", columnDefinition = "varchar(2000) DEFAULT NULL COMMENT '描述'")
    private String remark;
    /**
     * 多对多
     */
    @ManyToMany(cascade = {CascadeType.PERSIST}, fetch = FetchType.LAZY)
    @JoinTable(name = "t_mgr_user_role", joinColumns = {
            @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20)")}, inverseJoinColumns = {
            @JoinColumn(name = "role_id", referencedColumnName = "id", columnDefinition = "bigint(20)")})
    private List<MgrRole> roles;
    /**
     * 错误登录次数
     */
    @Column(name = "error_login_time", columnDefinition = "int(2) DEFAULT '0' COMMENT '错误登录次数'")
    private Integer errorLoginTime;
    /**
     * 错误登录时间
     */
    @Column(name = "error_login_at", columnDefinition = "datetime DEFAULT NULL COMMENT '错误登录时间'")
    private Date errorLoginAt;

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getPwd() {
        return pwd;
    }

    public String getEmail() {
        return email;
    }

    public String getTel() {
        return tel;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Hibernate inserts every mapped column by default, so a null active is written as NULL
     * instead of taking DEFAULT '1'.
     */
    public Integer getActive() {
        return active;
    }

    public String getToken() {
        return token;
    }

    /**
     * The value is kept as raw JSON text and is neither parsed nor validated here. The
     * 1000-character limit applies to the whole string, escapes included.
     */
    public String getNoticeType() {
        return noticeType;
    }

    public Integer getNoticeStatus() {
        return noticeStatus;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public String getIp() {
        return ip;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * roles is LAZY, and iterating it outside an open session raises LazyInitializationException.
     * With CascadeType.PERSIST, persist() on a new user also persists any new MgrRole in this
     * list, while merge() and remove() do not cascade. These join columns don't set NO_CONSTRAINT
     * the way MgrRole's side does, so generated DDL may add foreign keys to t_mgr_user_role.
     */
    public List<MgrRole> getRoles() {
        return roles;
    }

    /**
     * A count stored as int(2), paired with errorLoginAt for the time. Nothing in this class
     * increments or resets either value.
     */
    public Integer getErrorLoginTime() {
        return errorLoginTime;
    }

    public Date getErrorLoginAt() {
        return errorLoginAt;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores whatever string is passed. Encryption, as the column comment describes, happens
     * before this call.
     */
    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setActive(Integer active) {
        this.active = active;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    public void setNoticeStatus(Integer noticeStatus) {
        this.noticeStatus = noticeStatus;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setRoles(List<MgrRole> roles) {
        this.roles = roles;
    }

    public void setErrorLoginTime(Integer errorLoginTime) {
        this.errorLoginTime = errorLoginTime;
    }

    public void setErrorLoginAt(Date errorLoginAt) {
        this.errorLoginAt = errorLoginAt;
    }
}
