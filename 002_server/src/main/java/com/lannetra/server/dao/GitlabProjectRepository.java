/*
 * Finds and prunes stored project rows per domain by Spring Data derived queries on the domain id
 * and the project id.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.GitlabProject;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface GitlabProjectRepository extends BaseRepository<GitlabProject, Long>, JpaSpecificationExecutor<GitlabProject> {

    GitlabProject findByDomainIdAndProjectId(Long domainId, Long projectId);

    void deleteByDomainIdAndProjectIdNotIn(Long domainId, List<Long> projectIds);
}
