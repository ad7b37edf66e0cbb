package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.User;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Repository for JobVersion. Status: -9 resources short, 0 waiting, 1 training, 2 done, 3
 * stopped, negative otherwise failed.
 */
public interface JobVersionRepository extends BaseRepository<JobVersion, Long>, JpaSpecificationExecutor<JobVersion> {

    /**
     * A single result; a repeated guid raises an exception.
     */
    JobVersion findByGuid(String guid);

    JobVersion getByIdAndDeleted(Long id, Integer deleted);

    List<JobVersion> getByJobAndDeleted(Job job, Integer deleted);

    List<JobVersion> getByJobAndDeletedOrderByIdDesc(Job job, Integer deleted);

    /**
     * The two newest versions by id, newest first; fewer if the job has fewer.
     */
    List<JobVersion> getTop2ByJobAndDeletedOrderByIdDesc(Job job, Integer deleted);

    List<JobVersion> getByJobAndDeletedAndStatusNot(Job job, Integer deleted, Integer status);

    /**
     * Deleted versions are included.
     */
    List<JobVersion> getByJobIn(List<Job> jobs);

    Integer countByJobAndDeleted(Job job, Integer deleted);

    Integer countByJobDomainAndDeleted(Domain domain, Integer deleted);

    /**
     * A nonzero result means the package is still used by versions with this flag.
     */
    Integer countByPackAndDeleted(PricePackage pack, Integer deleted);

    /**
     * Queued versions of the same priority and GPU created before the given time.
     */
    Integer countByJobDomainAndDeletedAndStatusInAndPriorityAndCreatedAtBeforeAndPackGpu(Domain domain, Integer deleted, Integer[] status, Integer priority, Date createdAt, Price gpu);

    /**
     * Only strictly higher priority on the same GPU. Versions of the same priority are counted by
     * the method above.
     */
    Integer countByJobDomainAndDeletedAndStatusInAndPriorityGreaterThanAndPackGpu(Domain domain, Integer deleted, Integer[] status, Integer priority, Price gpu);

    /**
     * Includes deleted versions and deleted jobs.
     */
    @Query("select v.guid from JobVersion v where v.job.user=?1")
    List<String> findGuidByJobUser(User user);

    /**
     * Versions whose state is still followed on the cluster: short of resources, waiting or
     * training, in domains that are live and in status 1.
     */
    @Query("from JobVersion v where v.status in (-9, 0, 1) and v.deleted = 0 and v.job.deleted = 0 and v.job.domain.deleted = 0 and v.job.domain.status = 1")
    List<JobVersion> findSchedule();

    /**
     * [PricePackage, number of versions] of the domain's live versions per package.
     */
    @Query("select v.pack, count(v.id) from JobVersion v where v.job.domain=?1 and v.deleted=?2 and v.pack.deleted=?2 group by v.pack")
    List<Object[]> countByDomainAndDeletedGroupByPricePackage(Domain domain, int deleted);

    /**
     * Lower-priority versions with pods on the cluster that use a whole card of the GPU type.
     */
    @Query("from JobVersion v where v.job.domain.id=:domainId and v.priority < :priority and v.deleted = 0 "
            + "and v.status in (0,1) and v.pack.slice = 1 and v.pack.gpu.chargeItem = :gpu")
    List<JobVersion> getByDomainAndPriorityAndGpuType(@Param("domainId") Long domainId, @Param("priority") Integer priority, @Param("gpu") String gpu);

    /**
     * Same as the query above, but for packages whose slice is above 1.
     */
    @Query("from JobVersion v where v.job.domain.id=:domainId and v.priority < :priority and v.deleted = 0 "
            + "and v.status in (0,1) and v.pack.slice > 1 and v.pack.gpu.chargeItem = :gpu")
    List<JobVersion> getGpuShareByDomainAndPriorityAndGpuType(@Param("domainId") Long domainId, @Param("priority") Integer priority, @Param("gpu") String gpu);

    /**
     * Same as the whole-card query, but for packages whose slice is 0.
     */
    @Query("from JobVersion v where v.job.domain.id=:domainId and v.priority < :priority and v.deleted = 0 "
            + "and v.status in (0,1) and v.pack.slice = 0 and v.pack.gpu.chargeItem = :gpu")
    List<JobVersion> getVGPUByDomainAndPriorityAndGpuType(@Param("domainId") Long domainId, @Param("priority") Integer priority, @Param("gpu") String gpu);

    /**
     * Lower-priority versions on packages that have no GPU at all.
     */
    @Query("from JobVersion v where v.job.domain.id=:domainId and v.priority < :priority and v.deleted = 0 "
            + "and v.status in (0,1) and v.pack.gpu is null")
    List<JobVersion> getX86ByDomainAndPriority(@Param("domainId") Long domainId, @Param("priority") Integer priority);
}
