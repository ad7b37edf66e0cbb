/*
 * Maps one value of a configuration key for one domain. Each row links a DomainConfigKey and a
 * Domain by id and holds the value as text. The @Where filter makes Hibernate add deleted = 0 to
 * every load and query of this entity, so soft-deleted rows never appear.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

@Entity(name = "DomainConfigValue")
@Table(appliesTo = "t_domain_config_value", comment = "区域配置项(value)值信息表")
@javax.persistence.Table(name = "t_domain_config_value")
@Where(clause = "deleted = 0")
public class DomainConfigValue extends BaseEntity {

    /**
     * Lazy: the key loads on first access, which needs an open Hibernate session, or Hibernate
     * throws LazyInitializationException.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "key_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '对应key'")
    private DomainConfigKey key;

    @Column(name = "value", columnDefinition = "text COMMENT 'value 值'")
    private String value;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联区域'")
    private Domain domain;

    /**
     * Set this to 0 before saving. Hibernate writes the field's value, so a null is stored as NULL
     * rather than the default, and the row then fails deleted = 0 and stays hidden.
     */
    @Column(name = "deleted", columnDefinition = "int(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    public DomainConfigKey getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Domain getDomain() {
        return domain;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setKey(DomainConfigKey key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setDomain(Domain domian) {
        this.domain = domian;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }


}
