/*
 * Holds a notice written by an organization or product creator, together with the per-recipient
 * push rows made from it. The notice is the inverse side of its pushes: each AccountNoticePush's
 * notice field owns the notice_id key. Persisting a new notice cascades the persist to push rows
 * already in its list. The links to organization, creator and department use the JPA default eager
 * fetch, while the push list loads lazily.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Table;

@Entity(name = "AccountNotice")
@Table(
    appliesTo = "t_account_notice",
    comment = "通知信息表"
)
@javax.persistence.Table(name = "t_account_notice")
public class AccountNotice extends BaseEntity{

    @ManyToOne
    @JoinColumn(name = "org_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '组织'")
    private Organization organization;

    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '通知创建者'")
    private User user;

    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.title")
    @Column(name = "title", columnDefinition = "text COMMENT '通知标题'")
    private String title;

    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.content")
    @Column(name = "content", columnDefinition = "text COMMENT '通知内容'")
    private String content;

    /**
     * State codes per the column comment: 0 not yet pushed, 1 pushed; the DDL default is 0.
     */
    @Column(name="state", columnDefinition = "int(1) DEFAULT '0' COMMENT '0未推送 1已推送'")
    private Integer state;

    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '备注'")
    private String remark;

    /**
     * Creator role: 1 super administrator, 2 teacher; the DDL default is 1.
     */
    @Column(name="level", columnDefinition = "int(1) DEFAULT '1' COMMENT '创建者：1超级管理员 2老师'")
    private Integer level;

    @Column(name="deleted", columnDefinition = "int(1) DEFAULT '0' COMMENT '0未删除 1已删除'")
    private Integer deleted;
    
    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment orgConfigDepartment;

    /**
     * Notice type 0 organization, 1 product, coded the same way as AccountNoticePush.type.
     */
    @Column(name = "type", columnDefinition = "int(1) DEFAULT '0' COMMENT '通知类型：0组织 1产品'")
    private Integer type;

    /**
     * Only PERSIST cascades, so merging or removing a notice leaves its push rows untouched, and
     * adding a push to this list without setting that push's notice field writes no notice_id.
     */
    @OneToMany(mappedBy = "notice", cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    private List<AccountNoticePush> noticePush;

    public Organization getOrganization() {
        return organization;
    }

    public User getUser() {
        return user;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Integer getState() {
        return state;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getLevel() {
        return level;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public OrgConfigDepartment getOrgConfigDepartment() {
        return orgConfigDepartment;
    }

    public Integer getType() {
        return type;
    }

    public List<AccountNoticePush> getNoticePush() {
        return noticePush;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setOrgConfigDepartment(OrgConfigDepartment orgConfigDepartment) {
        this.orgConfigDepartment = orgConfigDepartment;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setNoticePush(List<AccountNoticePush> noticePush) {
        this.noticePush = noticePush;
    }
}
