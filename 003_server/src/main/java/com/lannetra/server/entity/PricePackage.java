package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

/**
 * 套餐信息
 */
@Entity(name = "PricePackage")
@javax.persistence.Table(name = "t_price_package")
@Getter
@Setter
@Table(appliesTo = "t_price_package", comment = "套餐信息表")
public class PricePackage extends BaseEntity {

    /**
     * 套餐guid
     */
    @Column(name = "guid", columnDefinition = "varchar(36) DEFAULT NULL")
    private String guid;

    /**
     * 套餐名称
     */
    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '套餐名称'")
    private String name;

    /**
     * 定价
     */
    @ManyToOne
    @JoinColumn(name = "gpu_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT 'gpu定价'")
    private Price gpu;

    /**
     * GPU数量
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.gpunum")
    @Column(name = "gpu_num", columnDefinition = "bigint(3) DEFAULT NULL COMMENT 'gpu数量(块)'")
    private Integer gpuNum;

    /**
     * CPU数量
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.cpunum")
    @Column(name = "cpu_num", columnDefinition = "bigint(3) DEFAULT NULL COMMENT 'cpu数量(核)'")
    private Integer cpuNum;

    /**
     * 内存大小
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.memorynum")
    @Column(name = "memory_num", columnDefinition = "bigint(5) unsigned DEFAULT NULL COMMENT '内存数量(GB)'")
    private Integer memoryNum;

    /**
     * 审核方式 0手动,1自动审核
     */
    @Column(name = "auto_check", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '审核方式 0手动,1自动审核'")
    private Integer autoCheck;

    /**
     * 状态 0表示未启用，１表示启用,2表示禁用不可见
     */
    @Column(name = "status", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '0表示未启用，１表示启用,2表示禁用不可见'")
    private Integer status;

    /**
     * 1表示训练环境，２表示训练任务，３表示训练模型，4表示数据标注
     */
    @Column(name = "type", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '1表示训练环境，２表示训练任务，３表示训练模型，4表示数据标注'")
    private Integer type;

    /**
     * 是否删除 1删除
     */
    @Column(name = "deleted", columnDefinition = "tinyint(1) DEFAULT '0' COMMENT '1表示删除'")
    private Integer deleted;

    /**
     * 按月优惠
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.monthdiscount")
    @Column(name = "month_discount", columnDefinition = "varchar(3) DEFAULT NULL COMMENT '包月折扣'")
    private String monthDiscount;

    /**
     * 按月价格
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.monthcost")
    @Column(name = "month_cost", columnDefinition = "double(20,6) DEFAULT NULL COMMENT '包月价格'")
    private Double monthCost;

    /**
     * 按年优惠
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.yeardiscount")
    @Column(name = "year_discount", columnDefinition = "varchar(3) DEFAULT NULL COMMENT '包年折扣'")
    private String yearDiscount;

    /**
     * 按年价格
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.yearcost")
    @Column(name = "year_cost", columnDefinition = "double(20,6) DEFAULT NULL COMMENT '包年价格'")
    private Double yearCost;
    /**
     * 按分钟收费
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.cost")
    @Column(name = "cost", columnDefinition = "double(20,6) DEFAULT NULL COMMENT '每分钟单价'")
    private Double cost;
    /**
     * 备注
     */
    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL")
    private String remark;

    /**
     * GPU类型
     */
    @Column(name = "slice", columnDefinition = "tinyint(1) DEFAULT '1' COMMENT '-1:mig，0:vgpu, 1:独享, 其他正整数:共享环境个数'")
    private Integer slice;

    /***
     * 排序
     */
    @Column(name = "orders", columnDefinition = "tinyint(3) DEFAULT NULL COMMENT '排序'")
    private Integer orders = 0;


    /**
     * 区域
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;

    /**
     * 1表示将套餐同步至该机构下全部班级
     */
    @Column(name = "sync_resource", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '1表示将套餐同步至该机构下全部班级'")
    private Integer syncResource;

    /**
     * 资源机构
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_account_org_resource_price_package",
            joinColumns = {@JoinColumn(name = "price_package_id", referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '套餐编号'")},
            inverseJoinColumns = {@JoinColumn(name = "org_id", referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '组织编号'")})
    @Where(clause = "deleted = 0")
    private List<Organization> resourceOrg;

    /**
     * 训练任务机构
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_account_org_job_price_package",
            joinColumns = {@JoinColumn(name = "price_package_id", referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '套餐编号'")},
            inverseJoinColumns = {@JoinColumn(name = "org_id", referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '组织编号'")})
    @Where(clause = "deleted = 0")
    private List<Organization> jobOrg;

    /**
     * 模型文件机构
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_account_org_model_price_package",
            joinColumns = {@JoinColumn(name = "price_package_id", referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '套餐编号'")},
            inverseJoinColumns = {@JoinColumn(name = "org_id", referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '组织编号'")})
    @Where(clause = "deleted = 0")
    private List<Organization> modelOrg;


    /**
     * 数据标注机构
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_account_org_annotation_price_package",
            joinColumns = {@JoinColumn(name = "price_package_id", referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '套餐编号'")},
            inverseJoinColumns = {@JoinColumn(name = "org_id", referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '组织编号'")})
    @Where(clause = "deleted = 0")
    private List<Organization> annotationOrg;


    /**
     * 套餐是否可见所有组织
     */
    @Column(name = "is_all_org", columnDefinition = "bit(1) DEFAULT b'0' COMMENT '套餐是否为全部组织'")
    private Boolean isAllOrg;

}
