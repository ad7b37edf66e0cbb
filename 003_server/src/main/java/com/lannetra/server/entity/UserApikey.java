/*
 * Maps one row of aicodehub_user_apikey. The id, the audit times and the delete flag come from the
 * base entity. The key text is stored as given, in a plain varchar column.
 */
package com.lannetra.server.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An API key of a user in one domain.
 */
@Entity
@Table(name = "aicodehub_user_apikey")
@Getter
@Setter
public class UserApikey extends StringBaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "user_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '系统用户'")
    private Long userId;

    @Column(name = "apikey", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'API Key'")
    private String apikey;

    @Column(name = "description", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '描述'")
    private String description;

    /**
     * The column definition gives meaning only to the value 1; the column allows null.
     */
    @Column(name = "status", columnDefinition = "int DEFAULT NULL COMMENT '状态 1启用'")
    private Integer status;

    @Column(name = "domain_id", columnDefinition = "bigint DEFAULT NULL COMMENT '区域ID'")
    private Long domainId;
}
