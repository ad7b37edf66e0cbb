/*
 * Maps one department row of t_account_org_config_departments as a JPA entity whose getters and
 * setters come from Lombok, tied to a single OrgConfig and linked to users, permissions, price
 * packages and shared storages through join tables this side owns. The many one-to-many lists are
 * inverse views keyed by each child's department field, so only the child's own reference decides
 * the stored link. Of these, package links, frame departments, quotas and materials have
 * CascadeType.ALL, so persisting, merging or removing a department carries over to them. Removal
 * is also tracked with the deleted flag and the status column, and the pricePackage join only
 * returns packages whose own rows have status = 1 and deleted = 0. The name and guid fields carry
 * OperatorLogCompar message keys.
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

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

/**
 * 部门信息表
 */
@Getter
@Setter
@Entity(name = "OrgConfigDepartment")
@Table(appliesTo = "t_account_org_config_departments", comment = "部门信息表")
@javax.persistence.Table(name = "t_account_org_config_departments")
public class OrgConfigDepartment extends BaseEntity{
    /** 名称 */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.dep.name")
    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '部门名称'")
    private String name;

    /** 部门唯一标识码 */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.dep.guid")
    @Column(name = "guid", columnDefinition = "varchar(255) DEFAULT NULL")
    private String guid;

    /** 简介 */
    @Column(name = "description", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '简介'")
    private String description;

    /**
     * This side owns the org_config_id foreign key, and the column allows NULL, so a department
     * can exist without an OrgConfig. A JPA many-to-one is fetched eagerly by default, so loading
     * a department also loads its OrgConfig. There is no cascade here, so the OrgConfig must
     * already be persisted or managed before the department is saved.
     */
    @ManyToOne
    @JoinColumn(name = "org_config_id", referencedColumnName = "id"
            ,columnDefinition = "bigint(20) DEFAULT NULL COMMENT '组织配置'")
    private OrgConfig orgConfig;

    /**
     * Membership lives in t_account_org_config_dep_users, which this side owns, so adding or
     * removing users here rewrites those rows on flush. The list is lazy and is loaded only on
     * first access, which needs an open session; reading it after the session has closed fails in
     * Hibernate. Because the list has no order column, Hibernate treats it as a bag. Removing a
     * single user can therefore delete every join row for this department and insert the remaining
     * ones again. The same user added twice is written as two rows. There is no cascade, so each
     * User must already be persisted.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_account_org_config_dep_users", joinColumns = {@JoinColumn(name = "org_config_dep_id"
            , referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '部门'")}
            , inverseJoinColumns = {@JoinColumn(name = "user_id"
            , referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '用户'")})
    private List<User> users;

    /** 部门套餐中间表 */
    @OneToMany(mappedBy = "department", cascade = CascadeType.ALL)
    private List<OrgConfigDepPackage> orgConfigdepPackages;

    /** 框架部门 */
    @OneToMany(mappedBy = "department", cascade = CascadeType.ALL)
    private List<FrameDepartment> frames;

    /** 部门权限 */
    @ManyToMany(fetch = FetchType.LAZY, cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH} )
    @JoinTable(name = "t_account_dep_permission",
            joinColumns = {@JoinColumn(name = "dep_id",
                    referencedColumnName = "id",columnDefinition = "bigint(20) COMMENT '部门'")},
            inverseJoinColumns = {@JoinColumn(name = "permission_id",
                    referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '权限'")})
    private List<Permission> permissions;

    /** 是否删除 0正常，1删除 */
    @Column(name = "deleted", columnDefinition = "int(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    /** 是否启用（0：未启用，1：启用） */
    @Column(name = "status", columnDefinition = "int(2) DEFAULT NULL COMMENT '0表示禁用,1表示启用'")
    private Integer status;

    /** 部门套餐关系 */
    @ManyToMany(fetch = FetchType.LAZY)
    @Where(clause = "status = 1 and deleted = 0")
    @JoinTable(name = "t_account_org_config_dep_package", joinColumns = {@JoinColumn(name = "department_id"
            , referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '部门'")}
            , inverseJoinColumns = {@JoinColumn(name = "package_id"
            , referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '套餐'")})
    private List<PricePackage> pricePackage;

    /** 部门存储关系 */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_storage_department", joinColumns = {@JoinColumn(name = "dept_id"
            , referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '部门'")}
            , inverseJoinColumns = {@JoinColumn(name = "storage_id"
            , referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '存储'")})
    private List<Storage> shareStorage;

    /** 一对多 资源 */
    @OneToMany(mappedBy = "department", fetch = FetchType.LAZY)
    private List<Resource> resources;

    /** 一对多 任务 */
    @OneToMany(mappedBy = "department", fetch = FetchType.LAZY)
    private List<Job> jobs;

    /** 一对多 作业参数 */
    @OneToMany(mappedBy = "department", fetch = FetchType.LAZY)
    private List<JobParams> jobParams;

    /** 一对多 项目 */
    @OneToMany(mappedBy = "department", fetch = FetchType.LAZY)
    private List<MLabProject> projects;

    /** 一对多 服务 */
    @OneToMany(mappedBy = "department", fetch = FetchType.LAZY)
    private List<Service> services;

    /** 一对多 存储 */
    @OneToMany(mappedBy = "department", fetch = FetchType.LAZY)
    private List<Storage> storages;

    /** 一对多 实验 */
    @OneToMany(mappedBy = "department", fetch = FetchType.LAZY)
    private List<Experiment> experiments;

    /** 一对多 实验参数 */
    @OneToMany(mappedBy = "department", fetch = FetchType.LAZY)
    private List<ExperimentParams> experimentParams;

    /** 一对多 用户关系中间表*/
    @OneToMany(mappedBy = "department", fetch = FetchType.LAZY)
    private List<DepUsers> depUsers;

    /** 一对多 部门配额关系*/
    @OneToMany(mappedBy = "department", cascade = CascadeType.ALL,fetch = FetchType.LAZY)
    private List<DepQuotas> depQuotas;

    /** 一对多 模型 */
    @OneToMany(mappedBy = "department", fetch = FetchType.LAZY)
    private List<Model> models;

    /** 一对多 标注 */
    @OneToMany(mappedBy = "department", fetch = FetchType.LAZY)
    private List<Annotation> annotations;

    /** 一对多 数据集 */
    @OneToMany(mappedBy = "department", fetch = FetchType.LAZY)
    private List<Dataset> datasets;

    /** 一对多 仓库项目表 */
    @OneToMany(mappedBy = "department", fetch = FetchType.LAZY)
    private List<HarborProject> harborProjects;

    /** 一对多 物料 */
    @OneToMany(mappedBy = "department", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private List<Materials> materials;
}
