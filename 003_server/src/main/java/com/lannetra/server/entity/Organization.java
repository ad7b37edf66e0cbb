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
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

/**
 * @description:
 *  组织信息表
 */
@Getter
@Setter
@Entity(name = "Organization")
@Table(appliesTo = "t_account_organization", comment = "组织信息表")
@javax.persistence.Table(name = "t_account_organization")
public class Organization extends BaseEntity {

    /** 组织名称 */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.name")
    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL")
    private String name;

    /** 企业邮箱 */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.email")
    @Column(name = "email", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '企业邮箱'")
    private String email;

    /** 组织guid */
    @Column(name = "guid", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '组织唯一标识码'")
    private String guid;

    /** 组织使用状态 */
    @Column(name = "status", columnDefinition = "int(1) DEFAULT NULL COMMENT '0禁用，１启用'")
    private Integer status;

    /** 预计服务起始时间 */
    @Column(name = "exp_start", columnDefinition = "datetime DEFAULT NULL COMMENT '有效开始时间'")
    private Date expStart;

    /** 预计服务结束时间 */
    @Column(name = "exp_end", columnDefinition = "datetime DEFAULT NULL COMMENT '有效结束时间'")
    private Date expEnd;

    /** 0表示计费，１表示免费 */
    @Column(name = "free", columnDefinition = "int(1) DEFAULT NULL COMMENT '0表示计费，１表示免费'")
    private Integer free = 0;

    /** 组织配置关系*/
    @OneToMany(mappedBy = "organization", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private List<OrgConfig> orgConfigs;

    /** 关联用户信息 */
    @OneToMany(mappedBy = "organization", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private List<User> users;

    /** 资源 多对多套餐 */
    @Where(clause = "deleted = 0")
    @OrderBy("createdAt desc")
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_account_org_resource_price_package",
            joinColumns = {@JoinColumn(name = "org_id",
                    referencedColumnName = "id",columnDefinition = "bigint(20) COMMENT '组织编号'")},
            inverseJoinColumns = {@JoinColumn(name = "price_package_id",
                    referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '套餐编号'")})
    private List<PricePackage> resourcePricePackage;

    /** 作业 多对多套餐 */
    @Where(clause = "deleted = 0")
    @OrderBy("createdAt desc")
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_account_org_job_price_package",
            joinColumns = {@JoinColumn(name = "org_id",
                    referencedColumnName = "id",columnDefinition = "bigint(20) COMMENT '组织编号'")},
            inverseJoinColumns = {@JoinColumn(name = "price_package_id",
                    referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '套餐编号'")})
    private List<PricePackage> jobPricePackage;

    /** 模型 多对多套餐 */
    @Where(clause = "deleted = 0")
    @OrderBy("createdAt desc")
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_account_org_model_price_package",
            joinColumns = {@JoinColumn(name = "org_id",
                    referencedColumnName = "id",columnDefinition = "bigint(20) COMMENT '组织编号'")},
            inverseJoinColumns = {@JoinColumn(name = "price_package_id",
                    referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '套餐编号'")})
    private List<PricePackage> modelPricePackage;

    /** 标注 多对多套餐 */
    @Where(clause = "deleted = 0")
    @OrderBy("createdAt desc")
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_account_org_annotation_price_package",
            joinColumns = {@JoinColumn(name = "org_id",
                    referencedColumnName = "id",columnDefinition = "bigint(20) COMMENT '组织编号'")},
            inverseJoinColumns = {@JoinColumn(name = "price_package_id",
                    referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '套餐编号'")})
    private List<PricePackage> annotationPackage;

    /** 组织余额*/
    @OneToMany(mappedBy = "organization", cascade = CascadeType.ALL)
    private List<Balance> balances;

    /** 标记删除 */
    @Column(name = "deleted", columnDefinition = "int(11) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    /** source=0 管理端添加  source=1 用户端注册 */
    @Column(name = "source", columnDefinition = "int(2) DEFAULT '0' COMMENT '0管理端添加；1用户端注册；2邀请注册；3用户端管理员添加'")
    private Integer source;

    /** 标签 */
    @Column(name = "label", columnDefinition = "varchar(255) DEFAULT NULL")
    private String label;

    /** 一对多 组织配额关系*/
    @OneToMany(mappedBy = "organization", cascade = CascadeType.ALL,fetch = FetchType.LAZY)
    private List<OrganizationQuotas> organizationQuotas;

    /** 一对多 充值列表 */
    @OneToMany(mappedBy = "organization", cascade = CascadeType.ALL,fetch = FetchType.LAZY)
    private List<Recharge> recharges;

    /** 组织菜单权限*/
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_account_organization_permission",
            joinColumns = {@JoinColumn(name = "org_id",
                    referencedColumnName = "id",columnDefinition = "bigint(20) COMMENT '组织编号'")},
            inverseJoinColumns = {@JoinColumn(name = "permission_id",
                    referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '菜单权限编号'")})
    private List<Permission> organizationPermission;
    /** 组织是否充钱过*/
    @Column(name = "is_recharges", columnDefinition = "int(11) DEFAULT NULL COMMENT '组织是否充钱 0表示是'")
    private Integer isRecharges;
}
