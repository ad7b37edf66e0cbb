/*
 * Adds no table of its own. As a mapped superclass, its four columns go into the table of each
 * entity that extends it. The auditing listener fills the two time fields only when JPA auditing
 * is enabled in the application context; otherwise they stay null.
 */
package com.lannetra.server.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

import lombok.Getter;
import lombok.Setter;

/**
 * Common columns of the aicodehub_ tables: a 32-character hex uuid id, create/update times filled
 * by JPA auditing, and the soft-delete flag (CommonEnum: 1 normal, 0 deleted), normal when new.
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
@Getter
@Setter
public abstract class StringBaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Hibernate assigns the value when the entity is persisted, so a new object has a null id
     * until it is saved.
     */
    @Id
    @GeneratedValue(generator = "uuid32")
    @GenericGenerator(name = "uuid32", strategy = "uuid")
    @Column(name = "id", columnDefinition = "varchar(32) NOT NULL COMMENT '主键'")
    private String id;

    @CreatedDate
    @Column(name = "create_time", columnDefinition = "datetime DEFAULT NULL COMMENT '创建时间'")
    private Date createTime;

    @LastModifiedDate
    @Column(name = "update_time", columnDefinition = "datetime DEFAULT NULL COMMENT '更新时间'")
    private Date updateTime;

    /**
     * The columnDefinition text only takes effect when Hibernate generates the schema. The Java
     * initializer is what gives each new object the value 1 before it is saved.
     */
    @Column(name = "del_flag", columnDefinition = "int(1) DEFAULT 1 COMMENT '1正常 0删除'")
    private Integer delFlag = 1;
}
