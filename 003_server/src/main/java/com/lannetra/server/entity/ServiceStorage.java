/*
 * Maps t_service_storages, which links a Service to a Storage with a mount path; it mirrors
 * ResourceStorage for services.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity(name = "ServiceStorage")
@org.hibernate.annotations.Table(appliesTo = "t_service_storages", comment = "模型服务与存储关联信息表")
@Table(name = "t_service_storages")
@Setter
@Getter
public class ServiceStorage extends BaseEntity {

    /**
     * 服务编号
     */
    @ManyToOne
    @JoinColumn(name = "service_id",referencedColumnName = "id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '服务编号'")
    private Service service;

    /**
     * 存储编号
     */
    @ManyToOne
    @JoinColumn(name = "storage_id",referencedColumnName = "id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '存储编号'")
    private Storage storage;

    /**
     * 挂载路径
     */
    @Column(name = "path", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '挂载路径'")
    private String path;
}
