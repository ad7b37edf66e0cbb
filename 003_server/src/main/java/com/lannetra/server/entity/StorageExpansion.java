/*
 * Records one capacity expansion of a storage: the capacity before and after, and whether it
 * succeeded. Storage lists these rows in expansions, and its cascade removes them along with it.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

/**
 * 存储扩容信息
 */
@Entity(name = "StorageExpansion")
@Table(appliesTo = "t_storage_expansion", comment = "存储扩容信息表")
@javax.persistence.Table(name = "t_storage_expansion")
public class StorageExpansion extends BaseEntity   {

    /**
     * Owning side of Storage.expansions; with no referencedColumnName, storage_id points at the
     * primary key of Storage by JPA default.
     */
    @ManyToOne
    @JoinColumn(name = "storage_id" ,columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联存储'")
    private Storage storage;

    /**
     * -1 means the expansion failed and 1 that it succeeded; no other value is named.
     */
    @Column(name = "state", columnDefinition = "int(1) DEFAULT NULL COMMENT '状态 -1：扩容失败 ； 1：扩容成功'")
    private Integer state;

    /**
     * Both capacities are stored, not the increase, so growing from 100 to 150 keeps 100 and 150
     * and the 50 must be worked out from them.
     */
    @Column(name = "before_capacity",columnDefinition = "int(11) DEFAULT NULL COMMENT '扩容前容量'")
    private Integer beforeCapacity;

    @Column(name = "after_capacity" ,columnDefinition = "int(11) DEFAULT NULL COMMENT '扩容后容量'")
    private Integer afterCapacity;

    public Storage getStorage() {
        return storage;
    }

    public Integer getState() {
        return state;
    }

    public Integer getBeforeCapacity() {
        return beforeCapacity;
    }

    public Integer getAfterCapacity() {
        return afterCapacity;
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setBeforeCapacity(Integer beforeCapacity) {
        this.beforeCapacity = beforeCapacity;
    }

    public void setAfterCapacity(Integer afterCapacity) {
        this.afterCapacity = afterCapacity;
    }

}
