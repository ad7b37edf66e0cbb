/*
 * Holds one key pair record: a name, the public key text, its fingerprint and a passphrase, owned
 * by a user and tied to a department and a domain. Rows are soft-deleted through the deleted flag,
 * and Storage points at them through its key pair field.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

/**
 * 密钥对表
 */
@Entity(name = "TKeyPair")
@Table(appliesTo = "t_key_pair", comment = "密钥对信息表")
@javax.persistence.Table(name = "t_key_pair")
public class TKeyPair extends BaseEntity {

    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '密钥对名称'")
    private String name;

    /**
     * Public key kept as text, so a varchar size does not cap its length.
     */
    @Column(name = "public_key", columnDefinition = "text COMMENT '公钥'")
    private String publicKey;

    /**
     * Stored as given and not derived here from publicKey, so changing one does not change the
     * other.
     */
    @Column(name = "finger_print", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '密钥对的指纹'")
    private String fingerPrint;

    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '所属用户'")
    private User user;

    /**
     * Soft-delete flag, 0 in Java on new instances; 1 marks the pair deleted while its row, and
     * any Storage reference to it, stays in place.
     */
    @Column(name = "deleted", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '是否已删除0：否，1：是'")
    private Integer deleted = 0;

    /**
     * By the column comment the passphrase is held in encrypted form; this class stores the string
     * as given and does no encryption itself.
     */
    @Column(name = "passphrase", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '密钥对密码（加密）'")
    private String passphrase;

    /**
     * Owning department in dep_id, loaded eagerly like the other ManyToOne fields here.
     */
    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;

    /**
     * Region of the key pair; unlike the other join columns here it has no column comment.
     */
    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id" ,columnDefinition = "bigint(20) DEFAULT NULL")
    private Domain domain;

    public String getName() {
        return name;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public User getUser() {
        return user;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public Domain getDomain() {
        return domain;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }
}
