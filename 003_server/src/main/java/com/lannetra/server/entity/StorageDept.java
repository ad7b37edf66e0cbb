/*
 * Maps each row of t_storage_department as an entity that links one storage to one department with
 * a read/write flag. Storage reaches these rows through storageDepts, and reaches the same table
 * through its departments join list.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

@Entity(name = "StorageDept")
@Table(appliesTo = "t_storage_department", comment = "存储与部门关系信息表(共享)")
@javax.persistence.Table(name = "t_storage_department")
public class StorageDept extends BaseEntity {

    /**
     * Owning side of Storage.storageDepts, stored as storage_id.
     */
    @ManyToOne
    @JoinColumn(name = "storage_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '存储'")
    private Storage storage;

    @ManyToOne
    @JoinColumn(name = "dept_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;

    /**
     * Access mode, 0 read-only and 1 read-write; the column allows NULL.
     */
    @Column(name = "rw", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '0:只读 1:读写'")
    private Integer rw;

    public Storage getStorage() {
        return storage;
    }

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public Integer getRw() {
        return rw;
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setRw(Integer rw) {
        this.rw = rw;
    }
}
