/*
 * Maps a user's folder of saved code snippets to t_mlab_codelib_file. The snippets are stored as
 * MLabCodelibText rows that point back to the folder through file_id. Each folder belongs to a
 * User and a Domain. A folder is soft-deleted by setting deleted to 1, and the row itself stays.
 */
package com.lannetra.server.entity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

/**
 * Both table annotations must name the same table: the javax one sets the table name, and the
 * Hibernate one only adds the table comment through a matching appliesTo.
 */
@Entity(name = "MLabCodelibFile")
@Table(appliesTo = "t_mlab_codelib_file", comment = "mlab代码块收藏文件夹信息表")
@javax.persistence.Table(name = "t_mlab_codelib_file")
public class MLabCodelibFile extends BaseEntity {

    /**
     * 唯一标识
     */
    @Column(name = "guid", columnDefinition = "char(32) comment '唯一标识'")
    private String guid;  //32位UUID

    /**
     * 名称
     */
    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '名称'")
    private String name; //名称

    /**
     * 用户
     */
    @ManyToOne
    @JoinColumn(name = "user_id", columnDefinition = "bigint(20) DEFAULT NULL comment '用户'")
    private User user; //用户

    /**
     * 0表示可用，1表示删除
     */
    @Column(name = "deleted", columnDefinition = "tinyint(1) comment '0表示可用,1表示删除'")
    private Integer deleted;

    /**
     * 未删除的代码块
     */
    @Where(clause = "deleted = 0")
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "mlabCodelibFile")
    private List<MLabCodelibText> mLabCodelibTexts;   //数据块列表

    /**
     * 管理员及用户所属管理员
     */
    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL")
    private Domain domain;

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public User getUser() {
        return user;
    }

    public Integer getDeleted() {
        return deleted;
    }

    /**
     * Only snippets whose deleted column is 0 load here, so a snippet set to 1 or left null drops
     * out the next time the folder is loaded (in SQL, null = 0 is not true).
     */
    public List<MLabCodelibText> getMLabCodelibTexts() {
        return mLabCodelibTexts;
    }

    public Domain getDomain() {
        return domain;
    }

    public void setGuid(String guid) {
        this.guid = guid;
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

    /**
     * The snippet owns file_id, so putting a snippet in this list writes no link on its own; each
     * MLabCodelibText also needs setMlabCodelibFile with this folder. Cascade ALL then persists,
     * merges and removes the listed snippets along with the folder.
     */
    public void setMLabCodelibTexts(List<MLabCodelibText> mLabCodelibTexts) {
        this.mLabCodelibTexts = mLabCodelibTexts;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }
}
