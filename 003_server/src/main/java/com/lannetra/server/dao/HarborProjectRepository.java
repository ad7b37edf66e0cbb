package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.HarborProject;
import com.lannetra.server.entity.Organization;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Repository for HarborProject; projectId is the id Harbor gave the project.
 */
public interface HarborProjectRepository extends BaseRepository<HarborProject, Long>, JpaSpecificationExecutor<HarborProject> {

    /**
     * Counts deleted projects too.
     */
    Integer countByProjectIdAndDomainId(Long projectId, Long domainId);

    /**
     * Counts matching rows, deleted ones included.
     */
    Integer countByProjectIdInAndDomain(List<Long> projectIds, Domain domain);

    List<HarborProject> findByDepartmentId(Long departmentId);

    List<HarborProject> findByDepartmentIdAndOwnerIdAndDomainId(Long departmentId, Long ownerId, Long domainId);

    List<HarborProject> findByOwnerIdAndDeleted(Long ownerId, Integer deleted);

    /**
     * A single result with the deleted flag ignored; duplicates raise an exception.
     */
    HarborProject findByProjectIdAndDomain(Long projectId, Domain domain);

    HarborProject findByProjectIdAndDomainId(Long projectId, Long domainId);

    /**
     * Pass deleted 0 to find a live project with that name.
     */
    HarborProject findTopByDomainAndProjectNameAndDeleted(Domain domain, String projectName, Integer deleted);

    /**
     * Searches every domain and returns one row.
     */
    HarborProject findTopByProjectId(Long projectId);

    /**
     * Capacity (GB) given to the live projects of a department in a domain; unlimited (-1)
     * projects are left out.
     */
    @Query("select coalesce(sum(h.harborStorage), 0) from HarborProject h where h.department.id = :dep and h.domain.id = :domain and h.deleted = 0 and h.harborStorage > 0")
    Integer sumHarborStorageByDepAndDomain(@Param("dep") Long depId, @Param("domain") Long domainId);

    /**
     * Capacity (GB) given to the live projects of an organization in a domain; unlimited (-1)
     * projects are left out.
     */
    @Query("select coalesce(sum(h.harborStorage), 0) from HarborProject h where h.organization = :org and h.domain.id = :domain and h.deleted = 0 and h.harborStorage > 0")
    Integer sumQuotaAllocatedByOrgAndDomainId(@Param("org") Organization org, @Param("domain") Long domainId);
}
