/*
 * Maps one GPU card to a row of t_k8s_engines_gpu, holding its card number and model and linking
 * it to its host through engine_id. Lombok's @Data generates the getters, setters, equals,
 * hashCode and toString.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import javax.persistence.Table;

import lombok.Data;

/**
 * 平台GPU卡信息实体类
 */
@Data
@Entity(name = "K8sEngineGpu")
@org.hibernate.annotations.Table(appliesTo = "t_k8s_engines_gpu", comment = "平台gpu卡信息表")
@Table(name = "t_k8s_engines_gpu")
public class K8sEngineGpu extends BaseEntity {
    @Column(name = "gpu_uuid", columnDefinition = "varchar(100) DEFAULT NULL COMMENT 'GPU卡编号'")
    private String gpuUUID;
    @Column(name = "gpu_type", columnDefinition = "varchar(100) DEFAULT NULL COMMENT 'GPU型号'")
    private String gpuType;
    @ManyToOne
    @JoinColumn(name = "engine_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '主机id'")
    private K8sEngine k8sEngine;
    /**
     * Flag kept in the row: 0 means available and 1 deleted, and the database default is 0.
     */
    @Column(name = "deleted", columnDefinition = "int(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

}
