/*
 * Holds a long text body together with a guid, a remark and a soft-delete flag in t_mlab_text.
 * MLabProject uses one as its current notebook content, and each MLabNotebook version keeps its
 * own. Both link to it through join tables, so this class has no reference back to its owners.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;

import org.hibernate.annotations.Table;

@Entity(name = "MLabText")
@Table(appliesTo = "t_mlab_text", comment = "Mlab文本信息表")
@javax.persistence.Table(name = "t_mlab_text")
public class MLabText extends BaseEntity {
    /**
    * 32位UUID
    */
    @Column(name = "guid", columnDefinition = "char(32) comment '唯一标识'")
    private String guid;  //32位UUID

    /**
    * 长文本内容
    */
    @Lob
    @Column(name = "textContent", columnDefinition = "longtext COMMENT '长文本内容'")
    private String textContent;  //内容

    /**
    * 备注
    */
    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '备注'")
    private String remark; //备注

    /**
    * 0表示可用，1表示删除
    */
    @Column(name = "deleted", columnDefinition = "tinyint(1) comment '0表示可用,1表示删除'")
    private Integer deleted;

    public String getGuid() {
        return guid;
    }

    public String getTextContent() {
        return textContent;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Setting 1 keeps the row in place; removing the owning project or version through the entity
     * manager deletes the row instead, through their cascade.
     */
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }
}
