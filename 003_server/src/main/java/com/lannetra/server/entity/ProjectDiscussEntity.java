/*
 * Maps one discussion post of a project with its author, category, status flags and accepted
 * comment.
 */
package com.lannetra.server.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 项目交流贴表实体类。The flags hold ProjectDiscussEnum codes (0 no, 1 yes) and start at 0.
 */
@Entity
@Table(name = "aicodehub_project_discuss")
@Getter
@Setter
public class ProjectDiscussEntity extends StringBaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 项目ID
     */
    @Column(name = "project_id")
    private String projectId;

    @Column(name = "title")
    private String title;

    @Column(name = "content", columnDefinition = "text")
    private String content;

    /**
     * Eager by JPA default, so loading a post also loads its user.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '系统用户'")
    private User user;

    /**
     * 交流贴分类
     */
    @Column(name = "type")
    private Integer type;

    /**
     * The = 0 initializers apply only to objects made with new; a row read from the database takes
     * the column value, null included.
     */
    @Column(name = "top_flag")
    private Integer topFlag = 0;

    @Column(name = "type_top_flag")
    private Integer typeTopFlag = 0;

    @Column(name = "lock_flag")
    private Integer lockFlag = 0;

    @Column(name = "close_flag")
    private Integer closeFlag = 0;

    /**
     * answerFlag and answerCommentsId are separate columns, and nothing in this entity sets one
     * from the other.
     */
    @Column(name = "answer_flag")
    private Integer answerFlag = 0;

    /**
     * 被采纳的评论ID
     */
    @Column(name = "answer_comments_id")
    private String answerCommentsId;
}
