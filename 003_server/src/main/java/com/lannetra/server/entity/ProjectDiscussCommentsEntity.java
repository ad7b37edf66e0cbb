/*
 * Maps one comment on a project discussion post to the aicodehub_project_discuss_comments table;
 * it holds only fields and accessors. The post is kept as its String id in discussId rather than
 * as a JPA relation, so the mapping never checks that the post exists. The author is a ManyToOne
 * User joined on user_id.
 */
package com.lannetra.server.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 项目交流评论表实体类
 */
@Entity
@Table(name = "aicodehub_project_discuss_comments")
public class ProjectDiscussCommentsEntity extends StringBaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 交流贴ID
     */
    @Column(name = "discuss_id")
    private String discussId;

    /**
     * 评论内容
     */
    @Column(name = "content")
    private String content;

    /**
     * 账号ID
     */
    @ManyToOne
    @JoinColumn(name = "user_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '系统用户'")
    private User user;

    public String getDiscussId() {
        return discussId;
    }

    public void setDiscussId(String discussId) {
        this.discussId = discussId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public User getUser() {
        return user;
    }

    /**
     * No cascade is declared on the relation, so the User passed in must already be persisted
     * before this comment is saved.
     */
    public void setUser(User user) {
        this.user = user;
    }
}
