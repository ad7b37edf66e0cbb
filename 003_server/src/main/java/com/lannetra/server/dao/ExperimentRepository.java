/*
 * Spring Data repository for experiments: name checks, counts by department, user, domain and
 * status, and selection of the experiments still holding resources. Derived methods take the
 * deleted flag as an argument, while most hand-written queries fix it to 0 and repeat the holding
 * status set in their text, so a change to that set has to go into each of them.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Repository for Experiment. An experiment holds resources while its status is 0 (creating),
 * 1 (running) or 4 (starting); its package is the one of its training job version.
 */
public interface ExperimentRepository extends BaseRepository<Experiment, Long>, JpaSpecificationExecutor<Experiment> {

    /**
     * Name check within one department and deletion state; the same name may still exist in
     * another department.
     */
    Integer countByNameAndDepartmentIdAndDeleted(String name, Long departmentId, Integer deleted);

    /**
     * Spans all departments; IdNot leaves out the row with the given id, so an experiment being
     * renamed does not clash with itself.
     */
    Integer countByNameAndDeletedAndIdNot(String name, Integer deleted, Long id);

    /**
     * No deleted filter; null when nothing matches, and an exception when several rows share the
     * guid.
     */
    Experiment findByGuid(String guid);

    List<Experiment> findByIdInAndDeleted(List<Long> ids, Integer deleted);

    List<Experiment> findByJobVersionAndDeleted(JobVersion jobVersion, Integer deleted);

    Integer countByDepartmentIdAndDeletedAndDomain(Long departmentId, Integer deleted, Domain domain);

    Integer countByDepartmentAndDeletedAndDomain(OrgConfigDepartment department, Integer deleted, Domain domain);

    /**
     * Same filter as the next method with the parameters in another order; both give the same
     * count.
     */
    Integer countByDepartmentAndDeletedAndDomainAndUser(OrgConfigDepartment department, Integer deleted, Domain domain, User user);

    Integer countByDepartmentAndDeletedAndUserAndDomain(OrgConfigDepartment department, Integer deleted, User user, Domain domain);

    Integer countByDepartmentAndDeletedAndDomainAndUserAndStatusIn(OrgConfigDepartment department, Integer deleted, Domain domain, User user, Integer[] status);

    Integer countByDepartmentAndDeletedAndStatusAndDomain(OrgConfigDepartment department, Integer deleted, Integer status, Domain domain);

    Integer countByDepartmentAndDeletedAndStatusAndUserAndDomain(OrgConfigDepartment department, Integer deleted, Integer status, User user, Domain domain);

    Integer countByDepartmentAndDeletedAndStatusInAndDomain(OrgConfigDepartment department, Integer deleted, Integer[] status, Domain domain);

    Integer countByDepartmentAndDeletedAndStatusInAndUserAndDomain(OrgConfigDepartment department, Integer deleted, Integer[] status, User user, Domain domain);

    Integer countByDomainAndDeletedAndStatus(Domain domain, Integer deleted, Integer status);

    Integer countByDomainAndDeletedAndStatusNotIn(Domain domain, Integer deleted, Integer[] status);

    /**
     * The deleted flag is an argument here; the two guid queries below have no deleted filter at
     * all.
     */
    @Query("select e.guid from Experiment e where e.department=?1 and e.deleted=?2 and e.domain=?3 and e.user=?4")
    List<String> findGuidByDepartmentAndDeletedAndDomainAndUser(OrgConfigDepartment department, Integer deleted, Domain domain, User user);

    /**
     * Deleted experiments included, so their recorded durations still count.
     */
    @Query("select e.guid from Experiment e where e.department=?1 and e.domain=?2 and e.user=?3")
    List<String> findGuidByDepartmentAndDomainAndUser(OrgConfigDepartment department, Domain domain, User user);

    /**
     * Same as above over several departments at once; the list is bound to the in clause.
     */
    @Query("select e.guid from Experiment e where e.department in ?1 and e.domain=?2 and e.user=?3")
    List<String> findGuidByDepartmentsAndDomainAndUser(List<OrgConfigDepartment> departments, Domain domain, User user);

    /**
     * Same rows as findBuildByDepAndDomainAndUser, with the arguments ordered domain, user,
     * department.
     */
    @Query("from Experiment e where e.domain=?1 and e.user=?2 and e.department=?3 and e.deleted=0 and e.status in (0,1,4)")
    List<Experiment> findWorkExperiment(Domain domain, User user, OrgConfigDepartment department);

    @Query("from Experiment e where e.department=?1 and e.deleted = 0 and e.domain=?2 and e.status in (0,1,4)")
    List<Experiment> findBuildByDepAndDomain(OrgConfigDepartment department, Domain domain);

    @Query("from Experiment e where e.department=?1 and e.deleted = 0 and e.domain=?2 and e.user=?3 and e.status in (0,1,4)")
    List<Experiment> findBuildByDepAndDomainAndUser(OrgConfigDepartment department, Domain domain, User user);

    /**
     * The organization is reached through department.orgConfig as inner joins, so experiments
     * lacking either are left out.
     */
    @Query("from Experiment e where e.department.orgConfig.organization=?1 and e.deleted = 0 and e.domain=?2 and e.status in (0,1,4)")
    List<Experiment> findBuildByOrgAndDomain(Organization organization, Domain domain);

    /**
     * The ids are matched against the package id of each experiment's job version.
     */
    @Query("from Experiment e where e.department=:dep and e.deleted = 0 and e.domain=:domain and e.jobVersion.pack.id in :ids and e.status in (0,1,4)")
    List<Experiment> findGpuBuildByDepIdAndDomainAndPriceIdIn(@Param("dep") OrgConfigDepartment department, @Param("domain") Domain domain, @Param("ids") List<Long> ids);

    @Query("from Experiment e where e.department=:dep and e.deleted = 0 and e.domain=:domain and e.jobVersion.pack.id in :ids and e.user=:user and e.status in (0,1,4)")
    List<Experiment> findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(@Param("dep") OrgConfigDepartment department, @Param("domain") Domain domain, @Param("ids") List<Long> ids, @Param("user") User user);

    @Query("from Experiment e where e.department.orgConfig.organization=:org and e.deleted = 0 and e.domain=:domain and e.jobVersion.pack.id in :ids and e.status in (0,1,4)")
    List<Experiment> findGpuBuildByOrgAndDomainAndPriceIdIn(@Param("org") Organization organization, @Param("domain") Domain domain, @Param("ids") List<Long> ids);

    /**
     * Spans all domains, but only live ones in status 1.
     */
    @Query("from Experiment e where e.deleted = 0 and e.status in (0,1,4) and e.domain.deleted = 0 and e.domain.status = 1")
    List<Experiment> findSchedule();

    /**
     * Patterns are used as given, so the caller adds the % wildcards; the domain applies to both
     * the name and the guid match, and deleted rows are included.
     */
    @Query("select e from Experiment e where e.domain=?3 and (e.name like ?1 or e.guid like ?2)")
    List<Experiment> findByNameLikeOrGuidLikeAndDomain(String name, String guid, Domain domain);

    /**
     * One row [cpu sum, memory sum]; coalesce gives [0, 0] when nothing matches. Example: two
     * running experiments on packages of 4 and 8 CPUs give 12 in the first cell.
     */
    @Query("select coalesce(sum(e.jobVersion.pack.cpuNum), 0), coalesce(sum(e.jobVersion.pack.memoryNum), 0) from Experiment e where e.domain.id=:domainId and e.deleted = 0 and e.status in (0,1,4)")
    List<Object[]> sumCpuMemoryByDomain(@Param("domainId") Long domainId);

    /**
     * Native SQL over live experiments in every status; a status with no experiments has no row
     * rather than a zero count.
     */
    @Query(nativeQuery = true, value = "SELECT `status`, count(*) from t_experiment where deleted = 0 and domain_id = ?1 GROUP BY `status`")
    List<Object[]> countGroupByStatus(Long domainId);
}
