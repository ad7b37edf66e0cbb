/*
 * Stores one in-site notification addressed to a user, with its own title and content columns and
 * a link back to the AccountNotice it came from. Its notice field is the owning side of
 * AccountNotice.noticePush, so this field, not the parent's list, decides the notice_id written.
 * None of the four associations names a fetch type, so all are eager by the JPA default and
 * loading a push also loads its notice, department, organization and user.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

@Entity(name = "AccountNoticePush")
@Table(
        appliesTo = "t_account_notice_push",
        comment = "站内通知信息表"
)
@javax.persistence.Table(name = "t_account_notice_push")
public class AccountNoticePush extends BaseEntity{

    /**
     * Without referencedColumnName, each join column in this class points at the referenced
     * entity's primary key.
     */
    @ManyToOne
    @JoinColumn(name = "notice_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联通知'")
    private AccountNotice notice;

    @Column(name = "title", columnDefinition = "text COMMENT '通知标题'")
    private String title;

    @Column(name = "content", columnDefinition = "text COMMENT '通知内容'")
    private String content;

    /**
     * The department is stored in a column named group_id, so native SQL must use that name rather
     * than one derived from the field.
     */
    @ManyToOne
    @JoinColumn(name = "group_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;

    @ManyToOne
    @JoinColumn(name = "org_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '组织'")
    private Organization organization;

    @ManyToOne
    @JoinColumn(name = "user_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '用户'")
    private User user;

    /**
     * Read state: 0 unread, 1 read.
     */
    @Column(name = "state", columnDefinition = "int(255) DEFAULT '0' COMMENT '0未读；1已读'")
    private Integer state;

    @Column(name = "deleted", columnDefinition = "int(11) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    /**
     * Uses the same codes as AccountNotice.type, 0 organization and 1 product.
     */
    @Column(name = "type", columnDefinition = "int(11) DEFAULT '0' COMMENT '通知类型：0组织，1产品'")
    private Integer type;

    public AccountNotice getNotice() {
        return notice;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public Organization getOrganization() {
        return organization;
    }

    public User getUser() {
        return user;
    }

    public Integer getState() {
        return state;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public Integer getType() {
        return type;
    }

    public void setNotice(AccountNotice notice) {
        this.notice = notice;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
