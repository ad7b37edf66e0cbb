/*
 * Maps one entry of t_account_permission: a fixed permission key with a display name, its kind, a
 * default-grant flag, a sort order and a menu label.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Table;

/**
 * 权限实体类
 */
@Getter
@Setter
@Entity(name = "Permission")
@Table(appliesTo = "t_account_permission",comment = "权限信息表")
@javax.persistence.Table(name = "t_account_permission")
public class Permission extends BaseEntity {

    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL")
    private String name;

    /**
     * Constant key that the code refers to. It is required and limited to 30 characters.
     */
    @Column(name = "permission", columnDefinition = "varchar(30) NOT NULL COMMENT '配置名称（常量固定）'")
    private String permission;

    @Column(name = "remark", columnDefinition = "varchar(50) DEFAULT NULL")
    private String remark;

    @Column(name = "state", columnDefinition = "int(255) DEFAULT '0' COMMENT '1默认启用（创建部门主管分配的权限）'")
    private Integer state;		//默认启用（创建部门主管分配的权限）1,创建部门不分配0

    /**
     * Initialized to 0, so a new permission is an administrator permission unless set otherwise.
     * Other values are -1 expired, 1 member and 2 module.
     */
    @Column(name = "type", columnDefinition = "int(1) DEFAULT '0' COMMENT '-1过期，0管理员权限，1成员权限，2模块'")
    private Integer type = 0;

    @Column(name = "orders", columnDefinition = "int(20) DEFAULT '0' COMMENT '排序'")
    private Integer orders;

    @Column(name = "label", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '一级菜单所在的标签'")
    private String label;

}
