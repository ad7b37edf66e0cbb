/*
 * Maps aicodehub_gitlab_user, linking a system userId and a domainId to a username, a token string
 * and numeric user and group ids. Lombok generates the accessors, a builder and both constructors.
 * The no-argument constructor is the one JPA uses to instantiate loaded rows.
 */
package com.lannetra.server.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "aicodehub_gitlab_user")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GitlabUserEntity extends StringBaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "user_id",columnDefinition ="bigint(20) DEFAULT NULL COMMENT '系统用户'")
    private Long userId;

    @Column(name = "username")
    private String username;

    @Column(name = "gitlab_token")
    private String gitlabToken;

    @Column(name = "gitlab_user_id")
    private Long gitlabUserId;

    @Column(name = "gitlab_dataset_group_id")
    private Long gitlabDatasetGroupId;

    @Column(name = "domain_id",columnDefinition ="bigint(20) DEFAULT NULL COMMENT '域id'")
    private Long domainId;

}
