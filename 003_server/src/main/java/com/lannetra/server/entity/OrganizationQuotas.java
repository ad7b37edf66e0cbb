/*
 * Maps one row of t_account_org_quotas: the resource limits one organization has in one domain.
 * The organization and the domain are loaded through many-to-one foreign keys. Count limits use -1
 * for no limit, and capacities are whole gigabytes. Lombok generates the accessors, and the column
 * definitions hold the schema types, defaults and comments.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

@Getter
@Setter
@Entity(name = "OrganizationQuotas")
@Table(appliesTo = "t_account_org_quotas",comment = "组织配额信息表")
@javax.persistence.Table(name = "t_account_org_quotas")
public class OrganizationQuotas extends BaseEntity {

    @Column(name = "guid", columnDefinition = "varchar(255) DEFAULT NULL")
    private String guid;

    @ManyToOne
    @JoinColumn(name = "org_id",referencedColumnName = "id",columnDefinition = "bigint(22) DEFAULT NULL COMMENT '组织'")
    private Organization organization;

    @Where(clause = "deleted = 0")
    @ManyToOne
    @JoinColumn(name = "domain_id",referencedColumnName = "id",columnDefinition = "bigint(22) DEFAULT NULL COMMENT '区域'")
    private Domain domain;

    @Column(name = "storage", columnDefinition = "int(11) DEFAULT NULL COMMENT '存储数量 单位G'")
    private Integer storage;

    /**
     * The -1 default for this count and the next two exists only in the column definition. The
     * field has no initializer, so a newly built object holds null until it is set.
     */
    @Column(name = "resource_count", columnDefinition = "int(5) DEFAULT '-1' COMMENT '-1不限个数'")
    private Integer resourceCount;

    @Column(name = "job_count", columnDefinition = "int(5) DEFAULT '-1' COMMENT '-1不限个数'")
    private Integer jobCount;

    @Column(name = "model_count", columnDefinition = "int(5) DEFAULT '-1' COMMENT '-1不限个数'")
    private Integer modelCount;

    /**
     * Deleted and status are separate flags. Here 0 means available and 1 means deleted, and the
     * column has no database default. Status instead uses 1 for enabled and 0 for disabled, with 1
     * as its default.
     */
    @Column(name = "deleted", columnDefinition = "int(1) DEFAULT NULL COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    @Column(name = "status", columnDefinition = "int(1) DEFAULT '1' COMMENT '0: 禁用 1:启用'")
    private Integer status;

    @Column(name = "cpu_quota", columnDefinition = "int(5) DEFAULT NULL COMMENT 'cpu(核数)配额 -1不限个数'")
    private Integer cpuQuota;

    @Column(name = "memory_quota", columnDefinition = "int(5) DEFAULT NULL COMMENT '内存(GB)配额 -1不限个数'")
    private Integer memoryQuota;

    /**
     * This is JSON text mapping a GPU type to a card count, not a number, so callers must parse
     * it. A value of -1 marks no limit.
     */
    @Column(name = "gpu_quota", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '{\"gpu类型\":\"gpu块数\"} -1不限个数'")
    private String gpuQuota;

    @Column(name = "package_sync", columnDefinition = "bit(1) DEFAULT b'1' COMMENT '套餐是否开启同步'")
    private Boolean packageSync;//套餐是否开启同步

    @Column(name = "harbor_storage", columnDefinition = "int(11) DEFAULT NULL COMMENT '镜像仓库容量 单位G'")
    private Integer harborStorage;

}
