/*
 * Maps rows of t_user_configs to a JPA entity that adds name, type, status, is_login and remark to
 * the columns inherited from BaseEntity, with one getter and setter per field. The javax Table
 * annotation fixes the physical table name, while the Hibernate one only attaches the table
 * comment.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Table;

/**
 * UserConfigs is the entity name that JPQL queries use, not the table name.
 */
@Entity(name = "UserConfigs")
@Table(appliesTo = "t_user_configs", comment = "用户配置信息表")
@javax.persistence.Table(name = "t_user_configs")
public class UserConfigs extends BaseEntity {

    /*姓名*/
    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '姓名'")
    private String name;

    /*类型(验证码类型)*/
    @Column(name = "type", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '0未开启验证码，１启用验证码'")
    private Integer type;

    /*状态*/
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.registerpage.is.open")
    @Column(name = "status", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '0未启用，１启用'")
    private Integer status;

    /*是否作为登陆账户*/
    @Column(name = "is_login", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '是否作为登陆账户：0表示不启用，１表示启用'")
    private Integer isLogin;

    /*备注*/
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.registerpage.item")
    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL")
    private String remark;

    public String getName() {
        return name;
    }

    /**
     * The type, status and isLogin columns are tinyint(1) with a NULL default, so these getters
     * return null for rows that never set them. Callers must check for null before unboxing; the
     * column comments use only 0 for off and 1 for on.
     */
    public Integer getType() {
        return type;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getIsLogin() {
        return isLogin;
    }

    public String getRemark() {
        return remark;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setIsLogin(Integer isLogin) {
        this.isLogin = isLogin;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

}
