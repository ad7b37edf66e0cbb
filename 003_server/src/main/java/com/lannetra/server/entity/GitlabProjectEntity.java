/*
 * JPA entity for table aicodehub_gitlab_project, with one row per GitLab project tied to a system
 * user. Each row holds GitLab's numeric project id, a model name and id, a license template,
 * public and status flags, the owner, web, HTTP and SSH repository URLs, a type, a path and a
 * domain id. Columns mapped by StringBaseEntity are inherited.
 */
package com.lannetra.server.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
@Entity
@Table(name = "aicodehub_gitlab_project")
public class GitlabProjectEntity extends StringBaseEntity implements Serializable {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     *系统用户
     */
    @Column(name = "user_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '系统用户'")
    private Long userId;

    /**
     * 项目gitlabId
     */
    @Column(name = "gitlab_project_id")
    private Long gitlabProjectId;

    /**
     * 模型名称
     */
    @Column(name = "model_name")
    private String modelName;

    /**
     * 模型Id
     */
    @Column(name = "model_id")
    private String modelId;

    /**
     * 许可证
     */
    @Column(name = "license_template")
    private String licenseTemplate;

    /**
     * 公开标志
     */
    @Column(name = "public_flag")
    private Integer publicFlag;

    /**
     * 创建项目人
     */
    @Column(name = "project_owner")
    private String projectOwner;

    /**
     * pro url
     */
    @Column(name = "project_web_url")
    private String projectWebUrl;

    /**
     * 状态
     */
    @Column(name = "status")
    private Integer status;

    /**
     * git
     */
    @Column(name = "http_url_to_repo")
    private String httpUrlToRepo;

    /**
     * git
     */
    @Column(name = "ssh_url_to_repo")
    private String sshUrlToRepo;

    /**
     * 项目类型
     */
    @Column(name = "project_type")
    private Integer projectType;

    /**
     * 项目路径
     */
    @Column(name = "project_path")
    private String projectPath;

    /**
     * 域id
     */
    @Column(name = "domain_id")
    private Long domainId;

}
