/*
 * Describes one exported file package of an environment: the artifact file name, a version string,
 * a storage URL, the export result and a delete flag. It points to its Resource by resource_id,
 * and Resource has no collection mapped back to it.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

@Entity(name = "ResourceFile")
@Table(appliesTo = "t_resource_file", comment = "开发环境文件备份信息表")
@javax.persistence.Table(name = "t_resource_file")
public class ResourceFile extends BaseEntity {
    /**
     * Nothing on Resource cascades to this entity, so deleting an environment does not remove
     * these rows.
     */
    @ManyToOne
    @JoinColumn(name = "resource_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联的环境'")
    private Resource resource;
    @Column(name = "artifact", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '打包文件名'")
    private String artifact;
    @Column(name = "serial", columnDefinition = "varchar(16) DEFAULT NULL COMMENT '版本号'")
    private String serial;
    @Column(name = "url", columnDefinition = "varchar(100) DEFAULT NULL COMMENT '模型地址'")
    private String url;
    /**
     * Per the column comment, -1 is failed, 0 is exporting and 1 is succeeded. There is no
     * default, so a new row stays null until status is set.
     */
    @Column(name = "status", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '导出结果-1：失败；0：导出中；1：成功'")
    private Integer status;
    @Column(name = "remark", columnDefinition = "varchar(700) DEFAULT NULL COMMENT '备注'")
    private String remark;
    /**
     * Unlike the delete flags on Resource and ResourceSnap, this column defaults to NULL, so code
     * that checks deleted = 0 will not match rows where the flag was never set.
     */
    @Column(name = "deleted", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '0：未删除 1：已删除'")
    private Integer deleted;

    public Resource getResource() {
        return resource;
    }

    public String getArtifact() {
        return artifact;
    }

    public String getSerial() {
        return serial;
    }

    public String getUrl() {
        return url;
    }

    public Integer getStatus() {
        return status;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public void setArtifact(String artifact) {
        this.artifact = artifact;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }
}
