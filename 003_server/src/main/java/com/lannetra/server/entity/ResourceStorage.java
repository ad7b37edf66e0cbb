/*
 * Maps a row of t_resource_storages that links one Resource to one Storage, together with the path
 * where the storage is mounted; Lombok generates a getter and setter for each field.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * This class declares its own key instead of extending BaseEntity, and the AUTO_INCREMENT identity
 * column assigns id on insert. Both join columns allow NULL, so a row can lack either side.
 */
@Entity(name = "ResourceStorage")
@org.hibernate.annotations.Table(appliesTo = "t_resource_storages", comment = "开发环境与存储关系信息表")
@Table(name = "t_resource_storages")
@Getter
@Setter
public class ResourceStorage {

    /**
     * 编号
     */
    @Id
    @Column(columnDefinition = "bigint(20) NOT NULL AUTO_INCREMENT")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     *
     * 训练环境编号
     */
    @ManyToOne
    @JoinColumn(name = "resource_id",referencedColumnName = "id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '训练环境编号'")
    private Resource resource;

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
