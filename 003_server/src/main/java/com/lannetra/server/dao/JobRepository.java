/*
 * Spring Data repository for jobs, used to check names, count jobs by department, user, type and
 * status, and select the jobs that still hold cluster resources. A job's status lives on its
 * current version, so status filters go through the current relation, and the BUILD fragment is
 * appended to each resource query so the holding condition is kept in one place.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Repository for Job. Status filters apply to the current version (s.current), not the job row.
 */
public interface JobRepository extends BaseRepository<Job, Long>, JpaSpecificationExecutor<Job> {

    /**
     * A job holds resources while its current version trains (1), or waits (0) as a distributed
     * job of several replicas.
     */
    String BUILD = " and (s.current.status = 1 or (s.current.status = 0 and s.current.replicas > 1))";

    Job findByIdAndDeleted(Long id, Integer deleted);

    List<Job> findByIdInAndDeleted(List<Long> ids, Integer deleted);

    /**
     * Name check within one department among rows of the given deleted flag.
     */
    Integer countByNameAndDepartmentAndDeleted(String name, OrgConfigDepartment department, Integer deleted);

    List<Job> findByDepartmentAndDeleted(OrgConfigDepartment department, Integer deleted);

    /**
     * No deleted filter: deleted jobs are included.
     */
    List<Job> findByDomain(Domain domain);

    List<Job> findAllByDeletedAndDomain(Integer deleted, Domain domain);

    List<Job> findByDomainAndDepartmentAndUserAndDeleted(Domain domain, OrgConfigDepartment department, User user, Integer deleted);

    /**
     * Counts only jobs whose department belongs to a level 1 org config of the organization.
     */
    @Query("select count(1) from Job s where s.department.orgConfig.level=1 and s.department.orgConfig.organization=?1 and s.deleted=?2")
    Integer countByDepOrganizationAndDeleted(Organization organization, Integer deleted);

    Integer countByDomainAndDeleted(Domain domain, Integer deleted);

    /**
     * CurrentStatus resolves to current.status, so the count follows each job's current version
     * only.
     */
    Integer countByDomainAndDeletedAndCurrentStatus(Domain domain, Integer deleted, Integer status);

    Integer countByDomainAndDeletedAndCurrentStatusIn(Domain domain, Integer deleted, Integer[] status);

    Integer countByDepartmentAndDeletedAndDomainAndUser(OrgConfigDepartment department, Integer deleted, Domain domain, User user);

    /**
     * Type is matched against each value of the array; the two user variants below take the same
     * filters in different argument orders.
     */
    Integer countByDepartmentAndDeletedAndDomainAndTypeIn(OrgConfigDepartment department, Integer deleted, Domain domain, Integer[] types);

    Integer countByDepartmentAndDeletedAndDomainAndUserAndTypeIn(OrgConfigDepartment department, Integer deleted, Domain domain, User user, Integer[] types);

    Integer countByDepartmentAndDeletedAndUserAndDomainAndTypeIn(OrgConfigDepartment department, Integer deleted, User user, Domain domain, Integer[] types);

    /**
     * Jobs whose current version has another status are not counted, even if an older version has
     * the given one.
     */
    Integer countByDepartmentAndDeletedAndCurrentStatusAndDomainAndTypeIn(OrgConfigDepartment department, Integer deleted, Integer status, Domain domain, Integer[] types);

    Integer countByDepartmentAndDeletedAndCurrentStatusAndUserAndDomainAndTypeIn(OrgConfigDepartment department, Integer deleted, Integer status, User user, Domain domain, Integer[] types);

    Integer countByDepartmentAndDeletedAndCurrentStatusInAndDomainAndTypeIn(OrgConfigDepartment department, Integer deleted, Integer[] status, Domain domain, Integer[] types);

    Integer countByDepartmentAndDeletedAndCurrentStatusInAndUserAndDomainAndTypeIn(OrgConfigDepartment department, Integer deleted, Integer[] status, User user, Domain domain, Integer[] types);

    /**
     * BUILD starts with a space and "and", so it extends the where clause. Example: a current
     * version waiting with 3 replicas is included, one waiting with 1 replica is not.
     */
    @Query("from Job s where s.department=?1 and s.deleted = 0 and s.domain=?2" + BUILD)
    List<Job> findBuildByDepAndDomain(OrgConfigDepartment department, Domain domain);

    @Query("from Job s where s.department=?1 and s.deleted = 0 and s.domain=?2 and s.user=?3" + BUILD)
    List<Job> findBuildByDepAndDomainAndUser(OrgConfigDepartment department, Domain domain, User user);

    /**
     * The organization is reached through department.orgConfig as inner joins, so jobs lacking
     * either are left out.
     */
    @Query("from Job s where s.department.orgConfig.organization=?1 and s.deleted = 0 and s.domain=?2" + BUILD)
    List<Job> findBuildByOrgAndDomain(Organization organization, Domain domain);

    /**
     * The ids are compared with the package id of the current version, so older versions on those
     * packages do not count.
     */
    @Query("from Job s where s.department=:dep and s.deleted = 0 and s.domain=:domain and s.current.pack.id in :ids" + BUILD)
    List<Job> findGpuBuildByDepIdAndDomainAndPriceIdIn(@Param("dep") OrgConfigDepartment department, @Param("domain") Domain domain, @Param("ids") List<Long> ids);

    @Query("from Job s where s.department=:dep and s.deleted = 0 and s.domain=:domain and s.current.pack.id in :ids and s.user=:user" + BUILD)
    List<Job> findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(@Param("dep") OrgConfigDepartment department, @Param("domain") Domain domain, @Param("ids") List<Long> ids, @Param("user") User user);

    @Query("from Job s where s.department.orgConfig.organization=:org and s.deleted = 0 and s.domain=:domain and s.current.pack.id in :ids" + BUILD)
    List<Job> findGpuBuildByOrgAndDomainAndPriceIdIn(@Param("org") Organization organization, @Param("domain") Domain domain, @Param("ids") List<Long> ids);

    /**
     * One guid per live job, that of its current version, not of all its versions.
     */
    @Query("select s.current.guid from Job s where s.domain=:domain and s.deleted = 0")
    List<String> findAllGuidByDeletedAndDomain(@Param("domain") Domain domain);

    /**
     * The guid pattern is matched against the current version.
     */
    @Query("select s from Job s where s.domain=?3 and (s.name like ?1 or s.current.guid like ?2)")
    List<Job> findByNameLikeOrGuidLikeAndDomain(String name, String guid, Domain domain);

    /**
     * One row [cpu sum, memory sum] over the current versions' packages of jobs matching BUILD;
     * coalesce gives [0, 0] when none match.
     */
    @Query("select coalesce(sum(s.current.pack.cpuNum), 0), coalesce(sum(s.current.pack.memoryNum), 0) from Job s where s.domain.id=:domainId and s.deleted = 0" + BUILD)
    List<Object[]> sumCpuMemoryByDomain(@Param("domainId") Long domainId);

    /**
     * Native SQL returning [status, count] over the current versions of live jobs in the domain.
     */
    @Query(value = "SELECT current.`status`, count(*) FROM t_job AS job, t_job_version AS current WHERE job.deleted = 0 AND job.domain_id = ?1 AND job.current_id = current.id GROUP BY current.`status`", nativeQuery = true)
    List<Object[]> countGroupByStatus(Long domainId);
}
