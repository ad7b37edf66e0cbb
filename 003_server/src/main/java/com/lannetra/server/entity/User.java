/*
 * Maps an account row in t_account_user with its login data, review and enable states, role level,
 * scheduling priorities and organization. Permissions and departments are linked through join
 * tables. Registration, HarborUser rows and per-user config values live in child tables that this
 * entity cascades to. A transient field holds a plaintext password in memory only.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Equality and hash code combine BaseEntity's result with guid only, so other fields are ignored.
 * Changing guid while a user sits in a HashSet or serves as a map key breaks lookup.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true, of = {"guid"})
@Entity(name = "User")
@org.hibernate.annotations.Table(appliesTo = "t_account_user", comment = "用户信息表")
@Table(name = "t_account_user")
public class User extends BaseEntity {
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.username")
    @Column(name = "username", columnDefinition = "varchar(50) DEFAULT NULL COMMENT '用户名'")
    private String username;

    @Column(name = "name", columnDefinition = "varchar(50) DEFAULT NULL COMMENT '姓名（可重复）'")
    private String name;

    @Column(name = "password", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '密码'")
    private String password;

    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.phone")
    @Column(name = "phone", columnDefinition = "varchar(15) DEFAULT NULL COMMENT '收集号'")
    private String phone;

    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.email")
    @Column(name = "email", columnDefinition = "varchar(100) DEFAULT NULL COMMENT '邮件地址'")
    private String email;

    // Review status: -1 rejected, 0 pending, 1 approved. MySQL tinyint(1) is still a signed byte,
    // so -1 fits.
    @Column(name = "status", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '审核状态：-1 审核不通过  0 待审核 1 通过'")
    private Integer status;

    // Kept separate from status: -1 disabled, 1 enabled, 0 pending review.
    @Column(name = "state", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '用户状态  禁用 ：-1 ； 启用 ：1；0：待审核'")
    private Integer state;

    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '备注'")
    private String remark;

    @Column(name = "harbor_password", columnDefinition = "varchar(50) DEFAULT NULL COMMENT 'HARBOR 登录密码'")
    private String harborPassword;

    @Column(name = "guid", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '用户guid,对应k8s namespace'")
    private String guid;

    // Role level: 0 ordinary user, 1 super administrator, 2 teacher, 3 student. The DDL default is
    // 1.
    @Column(name = "level", columnDefinition = "tinyint(1) DEFAULT '1' COMMENT '0普通用户，1超级管理员，2老师，3学生'")
    private Integer level;

    @ManyToOne
    @JoinColumn(name = "organization_id", referencedColumnName = "id",
            columnDefinition = "bigint(20) DEFAULT NULL COMMENT '组织'")
    private Organization organization;

    @ManyToMany
    @JoinTable(name = "t_account_user_permission",
            joinColumns = {@JoinColumn(name = "user_id",
                    referencedColumnName = "id",
                    columnDefinition = "bigint(20) COMMENT '用户'")},
            inverseJoinColumns = {@JoinColumn(name = "permission_id",
                    referencedColumnName = "id",
                    columnDefinition = "bigint(20) COMMENT '权限'")})
    private List<Permission> permissions;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_account_org_config_dep_users",
            joinColumns = {@JoinColumn(name = "user_id",
                    referencedColumnName = "id",
                    columnDefinition = "bigint(20) COMMENT '用户'")},
            inverseJoinColumns = {@JoinColumn(name = "org_config_dep_id",
                    referencedColumnName = "id",
                    columnDefinition = "bigint(20) COMMENT '部门'")})
    private List<OrgConfigDepartment> departments;

    @Column(name = "deleted", columnDefinition = "tinyint(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    // Text of the form {"resource": x, "job": x}, with each x from 0 (lowest) to 5 (highest).
    // resourcePriority and jobPriority below use the same 0 to 5 scale as numeric columns.
    @Column(name = "priority",
            columnDefinition = "varchar(255) DEFAULT NULL COMMENT '优先级设置--格式{\"resource\": x, \"job\": x},"
                    + "从0-5共6个优先级，5代表最高优先级;0表示最低优先级'")
    private String priority;

    @OneToOne(mappedBy = "user", cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    private AccountUserRegister register;

    // CascadeType.ALL applies saving, merging and deleting the user to its HarborUser rows.
    // HarborUser.user owns the foreign key.
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private List<HarborUser> harborUser;

    // There is no mappedBy, so this side writes user_id in t_user_config_value directly, the same
    // column UserConfigValue.user maps. CascadeType.ALL deletes the values along with the user.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private List<UserConfigValue> userConfigValue;

    @Column(name = "resource_priority", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '开发环境优先级,"
            + "从0-5共6个优先级，5代表最高优先级;0表示最低优先级'")
    private Integer resourcePriority;

    @Column(name = "job_priority", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '模型训练优先级,"
            + "从0-5共6个优先级，5代表最高优先级;0表示最低优先级'")
    private Integer jobPriority;

    // @Transient, so it is never read from or written to the database and is null on a freshly
    // loaded user.
    @Transient
    private String plaintextPassword;

    @Column(name = "api_token", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'API访问Token'")
    private String apiToken;
}
