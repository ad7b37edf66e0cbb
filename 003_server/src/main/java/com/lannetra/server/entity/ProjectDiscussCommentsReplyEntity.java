/*
 * Maps one reply to a discussion comment to the aicodehub_project_discuss_comments_reply table; it
 * has fields and accessors only. The parent comment is stored as its String id in commentsId, not
 * as a JPA relation, so nothing in the mapping ties it to a comment row. The author is a ManyToOne
 * User on user_id.
 */
package com.lannetra.server.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 项目交流评论回复表实体类
 */

@Entity
@Table(name = "aicodehub_project_discuss_comments_reply")
public class ProjectDiscussCommentsReplyEntity extends StringBaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 评论贴ID
     */
    @Column(name = "comments_id")
    private String commentsId;

    /**
     * 回复内容
     */
    @Column(name = "content")
    private String content;

    /**
     * 账号ID
     */
    @ManyToOne
    @JoinColumn(name = "user_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '系统用户'")
    private User user;

    public String getCommentsId() {
        return commentsId;
    }

    public void setCommentsId(String commentsId) {
        this.commentsId = commentsId;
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
     * The relation declares no cascade, so saving the reply does not save this User; the User must
     * already exist in the database.
     */
    public void setUser(User user) {
        this.user = user;
    }
}
