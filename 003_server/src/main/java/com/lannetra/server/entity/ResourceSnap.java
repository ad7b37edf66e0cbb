/*
 * Holds one snapshot of an environment: its name, the image it was saved to, its build status,
 * when it was last restored, and whether it has been published as an image. Snapshots are created
 * and deleted along with their environment through the cascade on Resource.resourceSnaps, but the
 * resource_id written here is what actually links them.
 */
package com.lannetra.server.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

@Entity(name = "ResourceSnap")
@Table(appliesTo = "t_resource_snap", comment = "开发环境快照信息表")
@javax.persistence.Table(name = "t_resource_snap")
public class ResourceSnap extends BaseEntity {
    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL")
    private String name;
    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '备注'")
    private String remark;
    /**
     * This is the owning side, so resource must be set here for resource_id to be stored. Adding
     * the snapshot to Resource.resourceSnaps without it leaves the column null.
     */
    @ManyToOne
    @JoinColumn(name = "resource_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联的环境'")
    private Resource resource;
    @Column(name = "image", columnDefinition = "varchar(255) DEFAULT NULL")
    private String image;
    @Column(name = "image_name", columnDefinition = "varchar(100) DEFAULT NULL COMMENT '镜像名称'")
    private String imageName;
    @Column(name = "image_version", columnDefinition = "varchar(20) DEFAULT NULL COMMENT '镜像版本'")
    private String imageVersion;
    /**
     * Holds the most recent restore time, so each restore overwrites the previous value. The field
     * is protected rather than private, unlike the other fields.
     */
    @Column(name = "recover_at", columnDefinition = "datetime DEFAULT NULL COMMENT '最新恢复时间'")
    protected Date recoverAt;
    /**
     * Per the column comment, 1 is success, 0 is being made and -1 is failed. There is no default,
     * so the value is null until set.
     */
    @Column(name = "status", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '状态 1：成功 0:制作中 -1:制作失败'")
    private Integer status;
    @Column(name = "deleted", columnDefinition = "tinyint(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;
    /**
     * The Java field reTag maps to the column retag. Per the column comment, 0 means not yet
     * published as an image and 1 means published.
     */
    @Column(name = "retag", columnDefinition = "tinyint(1) DEFAULT '0' COMMENT '0未发布成镜像，1已发布成镜像'")
    private Integer reTag;

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public Resource getResource() {
        return resource;
    }

    public String getImage() {
        return image;
    }

    public String getImageName() {
        return imageName;
    }

    public String getImageVersion() {
        return imageVersion;
    }

    public Date getRecoverAt() {
        return recoverAt;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public Integer getReTag() {
        return reTag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setImageVersion(String imageVersion) {
        this.imageVersion = imageVersion;
    }

    public void setRecoverAt(Date recoverAt) {
        this.recoverAt = recoverAt;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setReTag(Integer reTag) {
        this.reTag = reTag;
    }
}
