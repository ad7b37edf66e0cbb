/*
 * Maps a configuration key, a name plus a description, to rows of t_domain_config_key, and
 * DomainConfigValue rows point at it through key_id. Hibernate's @Table adds the table comment to
 * generated DDL, while the JPA @Table sets the table name, so both must name the same table.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Table;

@Entity(name = "DomainConfigKey")
@Table(appliesTo = "t_domain_config_key", comment = "区域配置项(key)信息表")
@javax.persistence.Table(name = "t_domain_config_key")
public class DomainConfigKey extends BaseEntity {

    @Column(name = "key_name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'key 名称'")
    private String name;

    @Column(name = "description", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '描述'")
    private String description;

    @Column(name = "deleted", columnDefinition = "int(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }
}
