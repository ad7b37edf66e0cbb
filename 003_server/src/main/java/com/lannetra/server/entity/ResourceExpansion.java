/*
 * Records one scale-up or scale-down request for an environment: the user who made it, the price
 * package and instance count before and after, and the review outcome. Each row points back to its
 * Resource through resource_id, and that link is the owning side read by Resource.expansions.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

@Entity(name = "ResourceExpansion")
@Table(appliesTo = "t_resource_expansion", comment = "开发环境扩缩容记录信息表")
@javax.persistence.Table(name = "t_resource_expansion")
public class ResourceExpansion extends BaseEntity {
    @ManyToOne
    @JoinColumn(name = "user_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '所属用户'")
    private User user;
    /**
     * This is the side that owns the link, so setting resource here is what writes resource_id.
     * Adding the record to Resource.expansions alone does not.
     */
    @ManyToOne
    @JoinColumn(name = "resource_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联的环境'")
    private Resource resource;
    /**
     * packNew and packOld both reference PricePackage and both are nullable, so a change in
     * instance count alone can leave them unset.
     */
    @ManyToOne
    @JoinColumn(name = "pack_new", columnDefinition = "bigint(20) DEFAULT NULL")
    private PricePackage packNew;
    @ManyToOne
    @JoinColumn(name = "pack_old", columnDefinition = "bigint(20) DEFAULT NULL")
    private PricePackage packOld;
    /**
     * Defaults to -2 (error) when the column is left out of the INSERT. Per the column comment, -1
     * is rejected, 0 is under review and 1 is normal.
     */
    @Column(name = "status", columnDefinition = "tinyint(1) DEFAULT '-2' COMMENT '状态 -2 扩容异常 -1：审核不通过 0：审核中 1：正常'")
    private Integer status;
    @Column(name = "remark", columnDefinition = "varchar(1255) DEFAULT NULL COMMENT '备注'")
    private String remark;
    /**
     * Instance counts before and after the change are tinyint columns, so each must fit in -128 to
     * 127.
     */
    @Column(name = "instance_new", columnDefinition = "tinyint(2) DEFAULT NULL COMMENT '扩缩容后实例数'")
    private Integer instanceNew;
    @Column(name = "instance_old", columnDefinition = "tinyint(2) DEFAULT NULL COMMENT '扩缩容前实例数'")
    private Integer instanceOld;

    public User getUser() {
        return user;
    }

    public Resource getResource() {
        return resource;
    }

    public PricePackage getPackNew() {
        return packNew;
    }

    public PricePackage getPackOld() {
        return packOld;
    }

    public Integer getStatus() {
        return status;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getInstanceNew() {
        return instanceNew;
    }

    public Integer getInstanceOld() {
        return instanceOld;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public void setPackNew(PricePackage packNew) {
        this.packNew = packNew;
    }

    public void setPackOld(PricePackage packOld) {
        this.packOld = packOld;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setInstanceNew(Integer instanceNew) {
        this.instanceNew = instanceNew;
    }

    public void setInstanceOld(Integer instanceOld) {
        this.instanceOld = instanceOld;
    }
}
