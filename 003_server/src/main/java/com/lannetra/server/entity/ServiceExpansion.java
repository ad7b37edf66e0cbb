/*
 * Maps t_service_expansion, a request to rescale a Service. Each row records the requesting user,
 * the service, and the package and instance count both before and after the change. Its status
 * tracks the review and the outcome of the request.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * packNew omits referencedColumnName, so by JPA default it joins on PricePackage's primary key,
 * while packOld names the id column explicitly. instance_old and instance_new are signed tinyint
 * columns, so counts above 127 do not fit.
 */
@Entity(name = "ServiceExpansion")
@org.hibernate.annotations.Table(appliesTo = "t_service_expansion", comment = "模型服务扩缩容记录信息表")
@Table(name = "t_service_expansion")
@Setter
@Getter
public class ServiceExpansion extends BaseEntity {

    /**
     * 所属用户
     */
    @ManyToOne
    @JoinColumn(name = "user_id",referencedColumnName = "id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '所属用户'")
    private User user;

    /**
     * 关联的服务
     */
    @ManyToOne
    @JoinColumn(name = "service_id",referencedColumnName = "id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联的服务'")
    private Service service;

    /**
     * 扩容后套餐
     */
    @ManyToOne
    @JoinColumn(name = "pack_new",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '扩容后套餐'")
    private PricePackage packNew;

    /**
     * 扩缩容后实例数
     */
    @Column(name = "instance_new", columnDefinition = "tinyint(2) DEFAULT NULL COMMENT '扩缩容后实例数'")
    private Integer instanceNew;

    /**
     * 扩容前套餐
     */
    @ManyToOne
    @JoinColumn(name = "pack_old",referencedColumnName = "id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '扩容前套餐'")
    private PricePackage packOld;

    /**
     * 扩缩容前实例数
     */
    @Column(name = "instance_old", columnDefinition = "tinyint(2) DEFAULT NULL COMMENT '扩缩容前实例数'")
    private Integer instanceOld;

    /**
     * 状态 -2扩容异常 -1：审核不通过 0：审核中 1：正常
     */
    @Column(name = "status", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '状态 -2扩容异常 -1：审核不通过 0：审核中 1：正常'")
    private Integer status;

    /**
     * 备注
     */
    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL")
    private String remark;

}
