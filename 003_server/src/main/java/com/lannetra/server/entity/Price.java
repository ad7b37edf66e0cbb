package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.Table;

/**
 * 定价表
 */
@Getter
@Setter
@Entity(name = "Price")
@Table(appliesTo = "t_prices", comment = "定价信息表")
@javax.persistence.Table(name = "t_prices")
public class Price extends BaseEntity {
    /**
     * 价格唯一标识
     */
    @Column(name = "guid", columnDefinition = "varchar(36) DEFAULT NULL COMMENT '价格唯一标识'")
    private String guid;

    /**
     * 扣费项目
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.name")
    @Column(name = "charge_item", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '扣费项目'")
    private String chargeItem;

    /**
     * 免费数量
     */
    @Column(name = "free_quantity", columnDefinition = "double(20,6) DEFAULT NULL")
    private Double freeQuantity;

    /**
     * 单价
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.price")
    @Column(name = "price", columnDefinition = "double(20,6) DEFAULT NULL COMMENT '单价'")
    private Double price;

    /**
     * 价格单位
     */
    @Column(name = "price_unit", columnDefinition = "varchar(20) DEFAULT '元'  COMMENT '单价单位'")
    private String priceUnit;

    /**
     * 类型 1GPU,2 cpu,3memory,4storage
     */
    @Column(name = "type", columnDefinition = "int(11) DEFAULT '0' COMMENT '类型 1GPU,2 cpu,3memory,4storage'")
    private Integer type;

    /**
     * 价格时间单位 1秒,2分钟，3小时，4天，5月，6年
     */
    @Column(name = "unit", columnDefinition = "int(11) DEFAULT '2' COMMENT '价格时间单位 1秒,2分钟，3小时，4天，5月，6年'")
    private Integer unit;

    /**
     * 数量
     */
    @Column(name = "quantity", columnDefinition = "int(11) DEFAULT '1' COMMENT '数量'")
    private Integer quantity;

    /**
     * 数量单位
     */
    @Column(name = "quantity_unit", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '数量单位'")
    private String quantityUnit;

    /**
     * 区域
     */
    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;

    /**
     * 是否删除 (0未删除, 1已删除)
     */
    @Column(columnDefinition = "int(1) DEFAULT '0' COMMENT '0未删除，1已删除'")
    private Integer deleted;

    /**
     * 是否可删除 (0 表示可删除 ，1表示不可删除)
     */
    @Column(name = "is_delete", columnDefinition = "int(1) DEFAULT '0' COMMENT '0 表示可删除 ，1表示不可删除'")
    private Integer isDelete;
    /**
     * 是否存在此型号的独享资源 (0 表示不存在此型号的独享资源 ，1表示存在此型号的独享资源)
     */
    @Column(name = "is_exist_exclusive_resource", columnDefinition = "int(1) DEFAULT '0' COMMENT '0 表示不存在此型号的独享资源 ，1表示存在此型号的独享资源'")
    private Integer isExistExclusiveResource;
    /**
     * 是否存在此型号的共享资源 (0 表示不存在此型号的共享资源 ，1表示存在此型号的共享资源)
     */
    @Column(name = "is_exist_share_resource", columnDefinition = "int(1) DEFAULT '0' COMMENT '0 表示不存在此型号的共享资源 ，1表示存在此型号的共享资源'")
    private Integer isExistShareResource;

    /**
     * 是否存在此型号的vgpu资源 (0 表示不存在此型号的vgpu资源 ，1表示存在此型号的vgpu资源)
     */
    @Column(name = "is_exist_vgpu_resource", columnDefinition = "int(1) DEFAULT '0' COMMENT '0 表示不存在此型号的vgpu资源 ，1表示存在此型号的vgpu资源'")
    private Integer isExistVgpuResource;

    /**
     * 共享环境个数
     */
    @Column(name = "share_slice", columnDefinition = "tinyint(1) unsigned zerofill DEFAULT '4' COMMENT '共享环境个数'")
    private Integer shareSlice;

    /**
     * mgpu卡个数
     */
    @Column(name = "mgpu_slice", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT 'mgpu个数'")
    private Integer mgpuSlice;
}
