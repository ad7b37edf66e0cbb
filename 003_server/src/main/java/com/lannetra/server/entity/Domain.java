/*
 * Represents a region with a name, a guid, an enable status, a soft-delete flag and an open or
 * closed type, and owns the list of DomainConfigValue rows that belong to it. Quota entities in
 * this package point to a Domain through domain_id.
 */
package com.lannetra.server.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Table;

/**
 * <p>区域实体类</p>
 *
 */
@Entity(name = "Domain")
@Table(appliesTo = "t_domain", comment = "区域信息表")
@javax.persistence.Table(name = "t_domain")
public class Domain extends BaseEntity {

    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL")
    private String name;

    @Column(name = "guid", columnDefinition = "varchar(36) DEFAULT NULL COMMENT '唯一标识码'")
    private String guid;

    @Column(name = "status", columnDefinition = "int(1) DEFAULT '0' COMMENT '0禁用，１启用'")
    private Integer status;

    @Column(name = "deleted", columnDefinition = "int(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    @Column(name = "type", columnDefinition = "int(1) DEFAULT '0' COMMENT '0公开，１关闭'")
    private Integer type;

    /**
     * The list is the inverse side, so the link is written from each DomainConfigValue's domain
     * field, and adding to this list without setting that field stores no link. CascadeType.ALL
     * carries persist, merge and remove of a Domain on to its values. The lazy fetch means reading
     * the list outside an open session throws.
     */
    @OneToMany(mappedBy = "domain", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private List<DomainConfigValue> domainConfigValues = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getGuid() {
        return guid;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public Integer getType() {
        return type;
    }

    public List<DomainConfigValue> getDomainConfigValues() {
        return domainConfigValues;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * Replacing the list swaps the collection Hibernate tracks, and entries left out are not
     * deleted because no orphan removal is set; passing null leaves getDomainConfigValues
     * returning null.
     */
    public void setDomainConfigValues(List<DomainConfigValue> domainConfigValues) {
        this.domainConfigValues = domainConfigValues;
    }
}
