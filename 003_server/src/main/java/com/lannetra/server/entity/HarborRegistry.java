package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A replication source registry pushed to Harbor. Rows with a null domain are templates that are
 * copied into each domain when its Harbor is set up.
 */
@Entity(name = "HarborRegistry")
@Table(appliesTo = "t_harbor_registry", comment = "harbor仓库源")
@javax.persistence.Table(name = "t_harbor_registry")
@Getter
@Setter
public class HarborRegistry extends BaseEntity {

    @Column(name = "name", columnDefinition = "varchar(100) DEFAULT NULL COMMENT '名称'")
    private String name;

    @Column(name = "url", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '地址'")
    private String url;

    /**
     * Free text of at most 50 characters.
     */
    @Column(name = "type", columnDefinition = "varchar(50) DEFAULT NULL COMMENT '类型'")
    private String type;

    /**
     * 0 verifies the registry certificate; anything else skips the check.
     */
    @Column(name = "insecure", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT '0校验证书 1不校验'")
    private Integer insecure;

    @Column(name = "access_key", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '访问账号'")
    private String accessKey;

    /**
     * No converter is set, so the secret is written as the entity holds it.
     */
    @Column(name = "access_secret", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '访问密钥'")
    private String accessSecret;

    /**
     * Soft delete: 1 marks the row deleted.
     */
    @Column(name = "deleted", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    /**
     * A plain id, not a Domain link; null marks a template row.
     */
    @Column(name = "domain_id", columnDefinition = "bigint(20) DEFAULT NULL")
    private Long domainId;
}
