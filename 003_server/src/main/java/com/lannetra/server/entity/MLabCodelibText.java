/*
 * Maps one saved code snippet to t_mlab_codelib_text. Each row holds a name, a long text body and
 * the folder it belongs to, and it is soft-deleted through the deleted flag as its folder is.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

@Entity(name = "MLabCodelibText")
@Table(appliesTo = "t_mlab_codelib_text", comment = "mlab收藏代码块内容信息表")
@javax.persistence.Table(name = "t_mlab_codelib_text")
public class MLabCodelibText extends BaseEntity {
    /**
    * 唯一标识
    */
    @Column(name = "guid", columnDefinition = "varchar(255) comment '唯一标识'")
    private String guid;  //32位UUID

    /**
    * 名称
    */
    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '名称'")
    private String name; //名称

    /**
    * 长文本内容
    */
    @Lob
    @Column(name = "textContent", columnDefinition = "longtext COMMENT '长文本内容'")
    private String textContent;

    /**
     * mlab代码块收藏文件夹
     */
    @ManyToOne
    @JoinColumn(name = "file_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL comment 'mlab代码块收藏文件夹'")
    private MLabCodelibFile mlabCodelibFile;

    /**
     * 0表示可用，1表示删除
    */
    @Column(name = "deleted", columnDefinition = "tinyint(1) comment'0表示可用,1表示删除'")
    private Integer deleted;

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getTextContent() {
        return textContent;
    }

    /**
     * This field owns the file_id column, and the folder's snippet list only mirrors it, so this
     * reference is what decides which folder the row is saved under.
     */
    public MLabCodelibFile getMlabCodelibFile() {
        return mlabCodelibFile;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public void setMlabCodelibFile(MLabCodelibFile mlabCodelibFile) {
        this.mlabCodelibFile = mlabCodelibFile;
    }

    /**
     * 0 keeps the snippet in its folder's list and 1 hides it there; either way the row stays in
     * the table.
     */
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }
}
