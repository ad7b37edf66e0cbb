/*
 * JPA entity for table aicodehub_gitlab_project_label, where each row links one
 * GitlabProjectEntity to one LabelEntity, with an Integer type.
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
 * Both join columns are varchar(32), so referenced keys must fit 32 characters; unlike the project
 * entity, only getters and setters are generated.
 */
@Entity
@Table(name = "aicodehub_gitlab_project_label")
@Getter
@Setter
public class GitlabProjectLabelEntity extends StringBaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 项目
     */
    @ManyToOne
    @JoinColumn(columnDefinition = "varchar(32) DEFAULT NULL")
    private GitlabProjectEntity project;

    /**
     * 标签
     */
    @ManyToOne
    @JoinColumn(columnDefinition = "varchar(32) DEFAULT NULL")
    private LabelEntity label;

    /**
     * 类型
     */
    @Column(name = "type")
    private Integer type;

}
