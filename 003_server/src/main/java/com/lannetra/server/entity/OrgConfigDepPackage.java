/*
 * Assigns a price package to a department within a domain, one combination per row of
 * t_account_org_config_dep_package. The rows have three many-to-one references and no other data.
 * None of the join columns names a referenced column, so each targets the primary key of its
 * entity.
 */
package com.lannetra.server.entity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Where;

/**
 * 部门套餐配置信息表
 *
 */
@Entity(name="OrgConfigDepPackage")
@org.hibernate.annotations.Table(appliesTo = "t_account_org_config_dep_package",comment = "部门套餐配置信息表")
@Table(name = "t_account_org_config_dep_package")
public class OrgConfigDepPackage extends BaseEntity{
    /**
     * 部门
     */
    @ManyToOne
    @JoinColumn(name = "department_id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;

    /**
     * 套餐
     */
    @ManyToOne
    @JoinColumn(name = "package_id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '套餐'")
    @Where(clause = "deleted = 0")
    private PricePackage pricePackage;

    /**
     * 区域
     */
    @ManyToOne
    @JoinColumn(name = "domain_id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    /**
     * Joined on package_id and loaded eagerly by the many-to-one default, as are the department
     * and domain.
     */
    public PricePackage getPricePackage() {
        return pricePackage;
    }

    public Domain getDomain() {
        return domain;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    /**
     * No cascade is declared, so the PricePackage, department and Domain must already be
     * persistent when this row is flushed.
     */
    public void setPricePackage(PricePackage pricePackage) {
        this.pricePackage = pricePackage;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }
}
