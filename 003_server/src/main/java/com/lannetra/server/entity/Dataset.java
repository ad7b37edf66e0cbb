/*
 * Maps a dataset owned by a user within a department and region, with a list of versions and a
 * pointer to the current one. Hibernate adds deleted = 0 to queries for datasets and to loading of
 * the versions list, so soft-deleted rows of either drop out of those results. The versions
 * collection is the inverse side of DatasetVersion.dataset and cascades every operation, so saving
 * or removing a dataset does the same to its versions.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

@Entity(name = "Dataset")
@Table(
        appliesTo = "t_dataset",
        comment = "数据集信息表"
)
@javax.persistence.Table(name = "t_dataset")
@Where(clause = "deleted = 0")
public class Dataset extends BaseEntity{
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.name")
    @Column(name = "name", columnDefinition = "varchar(30) DEFAULT NULL comment '名称'")
    private String name;

    @ManyToOne
    @JoinColumn(name = "user_id", columnDefinition = "bigint(20) DEFAULT NULL comment '用户'")
    private User user;

    /**
     * The DDL default of 0 applies only when an insert leaves the column out, which Hibernate does
     * not do by default; set 0 before saving, or the row is stored as NULL and fails the deleted =
     * 0 filter.
     */
    @Column(name = "deleted", columnDefinition = "int(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;

    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;

    /**
     * A separate one-to-one pointer through current_id; nothing here keeps it in step with
     * versions, so callers update it when a new version becomes current.
     */
    @OneToOne
    @JoinColumn(name = "current_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '当前最新version'")
    private DatasetVersion current;

    /**
     * Up to 12 characters; the column comment calls it a random id.
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.guid")
    @Column(name = "sequence", columnDefinition = "varchar(12) DEFAULT NULL COMMENT '随机id'")
    private String sequence;

    /**
     * Adding a version to this list alone writes no dataset link, because the owning side is the
     * version's dataset field.
     */
    @Where(clause = "deleted = 0")
    @OneToMany(mappedBy = "dataset", cascade = CascadeType.ALL)
    private List<DatasetVersion> versions;

    @Column(columnDefinition = "varchar(255) DEFAULT NULL")
    private String remark;

    public String getName() {
        return name;
    }

    public User getUser() {
        return user;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public Domain getDomain() {
        return domain;
    }

    public DatasetVersion getCurrent() {
        return current;
    }

    public String getSequence() {
        return sequence;
    }

    public List<DatasetVersion> getVersions() {
        return versions;
    }

    public String getRemark() {
        return remark;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public void setCurrent(DatasetVersion current) {
        this.current = current;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public void setVersions(List<DatasetVersion> versions) {
        this.versions = versions;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
