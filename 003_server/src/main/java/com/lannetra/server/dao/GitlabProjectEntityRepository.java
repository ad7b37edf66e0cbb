package com.lannetra.server.dao;

import com.lannetra.server.entity.GitlabProjectEntity;
import com.lannetra.server.vo.GitProjectIdModelNameVo;
import com.lannetra.server.vo.IdNameVo;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * In this table delFlag 1 marks a live row, as the queries below show. Project ids are strings.
 */
public interface GitlabProjectEntityRepository extends BaseRepository<GitlabProjectEntity, String>, JpaSpecificationExecutor<GitlabProjectEntity> {

    /**
     * A nonzero result means the user already has a project of that type with this model name in
     * the domain.
     */
    Integer countByDomainIdAndUserIdAndModelNameAndProjectTypeAndDelFlag(Long domainId, Long userId, String modelName, Integer projectType, Integer delFlag);

    /**
     * The GitLab project id arrives as text; the database compares it with the numeric column.
     */
    @Query(nativeQuery = true, value = "select * from aicodehub_gitlab_project where domain_id = ?1 and gitlab_project_id = ?2 and del_flag = ?3 limit 1")
    GitlabProjectEntity findFirstByDomainIdAndGitlabProjectIdAndDelFlag(Long domainId, String gitlabProjectId, Integer delFlag);

    /**
     * Id and model name of the live projects of a type in the domain whose model name contains
     * the search text (all of them when it is null).
     */
    @Query("select new com.lannetra.server.vo.GitProjectIdModelNameVo(p.id, p.modelName) from GitlabProjectEntity p"
            + " where p.domainId = ?1 and p.projectType = ?2 and p.delFlag = 1 and (?3 is null or p.modelName like concat('%', ?3, '%'))")
    List<GitProjectIdModelNameVo> searchGitlabProject(Long domainId, Integer projectType, String search);

    /**
     * Id and model name of the live projects of a type and status in the domain.
     */
    @Query(value = "select new com.lannetra.server.vo.IdNameVo(p.id, p.modelName) from GitlabProjectEntity p"
            + " where p.domainId = ?1 and p.status = ?2 and p.projectType = ?3 and p.delFlag = 1",
            countQuery = "select count(p) from GitlabProjectEntity p where p.domainId = ?1 and p.status = ?2 and p.projectType = ?3 and p.delFlag = 1")
    Page<IdNameVo> findByDomainIdAndStatusAndProjectType(Long domainId, Integer status, Integer projectType, Pageable pageable);
}
