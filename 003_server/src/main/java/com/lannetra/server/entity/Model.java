/*
 * Maps a model to t_model and owns its list of ModelVersion rows, with one of them singled out as
 * current. Each model also points to a User, a department and a domain. All three load eagerly,
 * which is the JPA default for many-to-one. The deleted flag marks a model as removed while the
 * row and its versions stay in the table.
 */
package com.lannetra.server.entity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.hibernate.annotations.Table;

@Entity(name = "Model")
@Table(appliesTo = "t_model", comment = "模型信息表")
@javax.persistence.Table(name = "t_model")
public class Model extends BaseEntity {
    /**
     * 名称
     */
    @Column(name = "name", columnDefinition = "varchar(30) DEFAULT NULL comment '名称'")
    private String name;
    /**
     * 用户，多对一
     */
    @ManyToOne
    @JoinColumn(name = "user_id", columnDefinition = "bigint(20) DEFAULT NULL comment '用户'")
    private User user;
    /**
     * 0表示可用，1表示删除
     */
    @Column(name = "deleted", columnDefinition = "int(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;
    /**
     * 部门，多对一
     */
    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;
    /**
     * 区域，多对一
     */
    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;
    /**
     * 模型当前版本，一对一
     */
    @OneToOne
    @JoinColumn(name = "current_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '当前最新version'")
    private ModelVersion current;
    /**
     * 随机id
     */
    @Column(name = "sequence", columnDefinition = "varchar(12) DEFAULT NULL COMMENT '随机id'")
    private String sequence;
    /**
     * 模型版本集合，一对多
     */
    @OneToMany(mappedBy = "model", cascade = CascadeType.ALL)
    private List<ModelVersion> versions;

    /**
     * name is capped at varchar(30), and sequence at varchar(12).
     */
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

    /**
     * current is an owning link through current_id and is not cascaded. The version it names must
     * be saved, for example through the versions list, before or with the model.
     */
    public ModelVersion getCurrent() {
        return current;
    }

    public String getSequence() {
        return sequence;
    }

    /**
     * mappedBy = "model" makes ModelVersion own the foreign key. Adding a version to this list
     * alone writes no link, so the version's model must also be set. CascadeType.ALL applies
     * persist, merge and remove on the model to every version in the list.
     */
    public List<ModelVersion> getVersions() {
        return versions;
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

    public void setCurrent(ModelVersion current) {
        this.current = current;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public void setVersions(List<ModelVersion> versions) {
        this.versions = versions;
    }
}
