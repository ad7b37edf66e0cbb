/*
 * Spring Data JPA repository that reads and counts Resource rows for listings, schedulers, quota
 * checks and usage totals. Queries come in three forms: Spring builds some from the method name,
 * some are JPQL strings, and two are native SQL against t_resource. Most methods either take a
 * deleted flag or hard-code deleted = 0, so callers pass 0 to see only live rows. Many queries
 * repeat the status set (-6,1,2,4,5,6) across the build, GPU, x86 and sum queries, so changing one
 * copy without the others makes listings and totals disagree.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.TKeyPair;
import com.lannetra.server.entity.User;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ResourceRepository extends BaseRepository<Resource, Long>, JpaSpecificationExecutor<Resource> {

    /**
     * Leaving out the given id lets a row keep its own name on update: the count is 0 unless some
     * other row with that deleted flag already uses the name.
     */
    Integer countByNameAndDeletedAndIdNot(String name, Integer deleted, Long id);

    /**
     * The shared lock lasts until the caller's transaction ends; other transactions can still read
     * the row but cannot write it in the meantime.
     */
    @Lock(LockModeType.PESSIMISTIC_READ)
    Resource findByIdAndDeleted(Long id, Integer deleted);

    /**
     * Path navigation through r.domain is an inner join, so a resource is returned only if its
     * domain is live with status 1; resources without a domain never appear.
     */
    @Query("from Resource r where r.status not in (-1, 0, 2, 3) and r.deleted = 0 and r.domain.status = 1 and r.domain.deleted = 0")
    List<Resource> findSchedule();

    /**
     * Redeclares the inherited Specification finder so it is visible on this interface; it does
     * not change its behaviour.
     */
    @Override
    List<Resource> findAll(Specification<Resource> specification);

    Integer countByUserAndDeleted(User user, Integer deleted);

    /**
     * Patterns are bound as given, so callers add the % wildcards, for example "%gpu%" matches
     * "node-gpu-01". Rows match whatever their domain or deleted flag.
     */
    @Query("select e from Resource e where e.name like ?1 or e.guid like ?2")
    List<Resource> findByNameLikeOrGuidLike(String name, String guid);

    /**
     * Ids that are missing or carry another deleted value are silently absent, so the result can
     * be shorter than ids.
     */
    List<Resource> findByIdInAndDeleted(List<Long> ids, Integer deleted);

    Integer countByNameAndDepartmentIdAndDeleted(String name, Long departmentId, Integer deleted);

    List<Resource> findByDepartmentIdAndDeletedAndDomainId(Long departmentId, Integer deleted, Long domainId);

    /**
     * Same count as the next method, except that this one takes the department by id and the next
     * one takes the entity.
     */
    Integer countByDepartmentIdAndDeletedAndDomain(Long departmentId, Integer deleted, Domain domain);

    Integer countByDepartmentAndDeletedAndDomain(OrgConfigDepartment department, Integer deleted, Domain domain);

    Integer countByDepartmentAndDeletedAndStatusAndDomain(OrgConfigDepartment department, Integer deleted, Integer status, Domain domain);

    Integer countByDepartmentIdAndDeletedAndUserAndDomain(Long departmentId, Integer deleted, User user, Domain domain);

    Integer countByDepartmentIdAndDeletedAndStatusAndUserAndDomain(Long departmentId, Integer deleted, Integer status, User user, Domain domain);

    Integer countByDepartmentId(Long departmentId);

    /**
     * Returns only packageType 1 rows in statuses 1, 6 or 2 for one domain, user and department
     * id.
     */
    @Query("from Resource r where r.domain=?1 and r.user=?2 and r.department.id=?3 and r.packageType=1" +
            " and r.deleted=0 and r.status in (1,6,2)")
    List<Resource> findStopResource(Domain domain, User user, Long departmentId);

    /**
     * Its status set (4,-6,-9,0,5) shares no value with findStopResource, so a resource appears in
     * at most one of the two lists.
     */
    @Query("from Resource r where r.domain=?1 and r.user=?2 and r.department.id=?3 and r.packageType=1" +
            " and r.deleted=0 and r.status in (4,-6,-9,0,5)")
    List<Resource> findDeleteResource(Domain domain, User user, Long departmentId);

    Integer countByDepartmentIdAndDeletedAndDomainAndUser(Long departmentId, Integer deleted, Domain domain, User user);

    /**
     * The subquery pairs each matching resource with its owner's membership row in the same
     * department and keeps that row's type. The outer count keeps only resources whose pairing has
     * type 3. For example, a resource whose owner's membership type is 3 is counted, and one with
     * type 1 is not. ?1 to ?4 are bound in both the subquery and the outer query.
     */
    @Query(value = "select count(*) from t_resource e, (select r.id, d.type from t_account_org_config_dep_users d, t_resource r where d.user_id=r.user_id and d.org_config_dep_id=r.dep_id and  r.dep_id=?1 and r.deleted=?2 and r.domain_id=?3 and r.package_type=?4) s where e.dep_id=?1 and e.deleted=?2 and e.domain_id=?3 and e.package_type=?4 and s.type=3 and s.id=e.id", nativeQuery = true)
    Integer countByDepIdAndDeletedAndDomainAndPackageType(Long depId, Integer deleted, Long domainId, Integer packageType);

    /**
     * Single-result query: it returns null when nothing matches, and Spring raises
     * IncorrectResultSizeDataAccessException when more than one row matches.
     */
    @Query("from Resource r where r.mLabProject=?1 and r.deleted=?2")
    Resource findByMLabProjectAndDeleted(MLabProject mLabProject, Integer deleted);

    /**
     * The max(id) subquery narrows any number of matches to one row, the newest by id, so this
     * never fails on duplicates the way the previous method does.
     */
    @Query("from Resource r where r.id = (select max(x.id) from Resource x where x.mLabProject=?1 and x.deleted=?2)")
    Resource findTopByMLabProjectAndDeletedOrderByIdDesc(MLabProject mLabProject, Integer deleted);

    @Query("from Resource r where r.mLabProject.id=?1 and r.deleted=?2")
    Resource findByMLabProjectIdAndDeleted(Long mLabProjectId, Integer deleted);

    /**
     * 查询部门和domain下未删除、状态有效的资源
     */
    @Query("from Resource s where s.department.id=?1 and s.deleted = 0 and s.domain=?2 and s.status in (-6,1,2,4,5,6)")
    List<Resource> findBuildByDepIdAndDomain(Long departmentId, Domain domain);

    /**
     * Same department, domain and status filter as the query above, narrowed to price package ids
     * in ids.
     */
    @Query("from Resource s where s.department.id=:id and s.deleted = 0 and s.domain=:domain and s.pack.id in :ids and s.status in (-6,1,2,4,5,6)")
    List<Resource> findGpuBuildByDepIdAndDomainAndPriceIdIn(@Param("id")Long id , @Param("domain")Domain domain,  @Param("ids")List<Long> ids);

    /**
     * Same as findBuildByDepIdAndDomain, but only for one owner.
     */
    @Query("from Resource s where s.department.id=?1 and s.deleted = 0 and s.domain=?2 and s.user=?3 and s.status in (-6,1,2,4,5,6)")
    List<Resource> findBuildByDepIdAndDomainAndUser(Long departmentId, Domain domain, User user);

    @Query("from Resource s where s.department.id=:id and s.deleted = 0 and s.domain=:domain and s.pack.id in :ids and s.user=:user and s.status in (-6,1,2,4,5,6)")
    List<Resource> findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(@Param("id")Long id ,@Param("domain") Domain domain,@Param("ids") List<Long> ids, @Param("user") User user);

    /**
     * Department-list form of findBuildByDepIdAndDomain; the status set must stay the same as in
     * that query.
     */
    @Query("from Resource s where s.department.id in :ids and s.deleted = 0 and s.domain=:domain and s.status in (-6,1,2,4,5,6)")
    List<Resource> findBuildByDepIdsAndDomain(@Param("ids")List<Long> ids, @Param("domain") Domain domain);

    @Query("from Resource s where s.department.id in :depIds and s.deleted = 0 and s.domain=:domain and s.pack.id in :ids and s.status in (-6,1,2,4,5,6)")
    List<Resource> findGpuBuildByDepIdsAndDomainAndPriceIdIn(@Param("depIds")List<Long> depIds , @Param("domain")Domain domain,  @Param("ids")List<Long> ids);


    /**
     * Has no deleted or status filter, so guids of deleted resources are returned too.
     */
    @Query("select s.guid from Resource s where s.user=?1")
    List<String> findGuidByUser(User user);


    /**
     * 按快照状态查找未删除且状态为1的资源
     */
    @Query("from Resource r where r.deleted = 0 and r.status=1 and r.snapStatus=?1")
    List<Resource> getSnapResource(Integer status);

    /**
     * 查找某个domain下优先级低于给定值的共享gpu资源(slice > 1)
     */
    @Query("from Resource r where r.domain.id=:domainId and r.priority < :priority and r.deleted = 0 " +
            "and r.status in (-6,1,2,4,5,6) and r.pack.slice > 1 and r.pack.gpu.chargeItem = :gpu")
    List<Resource> getGpuShareByDomainAndPriorityAndGpuType(@Param("domainId")Long domainId,
                                                        @Param("priority")Integer priority,@Param("gpu")String gpu);

    /**
     * 查找某个domain下优先级低于给定值的gpu资源(slice = 1)
     */
    @Query("from Resource r where r.domain.id=:domainId and r.priority < :priority and r.deleted = 0 " +
            "and r.status in (-6,1,2,4,5,6) and r.pack.slice = 1 and r.pack.gpu.chargeItem = :gpu")
    List<Resource> getByDomainAndPriorityAndGpuType(@Param("domainId")Long domainId,
                                                    @Param("priority")Integer priority,@Param("gpu")String gpu);

    /**
     * 查找某个domain下优先级低于给定值的vgpu资源(slice = 0)
     */
    @Query("from Resource r where r.domain.id=:domainId and r.priority < :priority and r.deleted = 0 " +
            "and r.status in (-6,1,2,4,5,6) and r.pack.slice = 0 and r.pack.gpu.chargeItem = :gpu")
    List<Resource> getVgpuByDomainAndPriorityAndGpuType(@Param("domainId")Long domainId,
                                                        @Param("priority")Integer priority,@Param("gpu")String gpu);

    /**
     * 查找某个domain下优先级低于给定值的x86资源
     */
    @Query("from Resource r where r.domain.id=:domainId and r" +
            ".priority < :priority and r.deleted = 0 and r.status in (-6,1,2,4,5,6) and r.pack.gpu is null")
    List<Resource> getX86ByDomainAndPriority(@Param("domainId")Long domainId, @Param("priority")Integer priority);

    List<Resource> findByDeleted(Integer deleted);

    /**
     * Returns rows of any status; only the deleted flag and the domain are matched.
     */
    List<Resource> findAllByDeletedAndDomain(Integer deleted,Domain domain);


    /**
     * Returns only the guid column for live rows in the domain, whatever their status.
     */
    @Query("select r.guid from Resource r where r.domain=:domain and r.deleted = 0")
    List<String> findAllGuidByDeletedAndDomain(@Param("domain") Domain domain);

    /**
     * The parentheses keep the domain filter on both LIKE branches; without them a guid match from
     * any domain would be returned.
     */
    @Query("select e from Resource e where e.domain=?3 and (e.name like ?1 or e.guid like ?2)")
    List<Resource> findByNameLikeOrGuidLikeAndDomain(String name, String guid, Domain domain);

    /**
     * Has no deleted filter, so deleted resources of that user and department are included.
     */
    List<Resource> findByUserAndDepartment(User user, OrgConfigDepartment department);

    Integer countByDomainAndDeleted(Domain domain, Integer deleted);

    Integer countByDepartmentAndDeletedAndDomainAndUser(OrgConfigDepartment department, Integer deleted, Domain domain, User user);

    List<Resource> findByDomain(Domain domain);

    Integer countByDomainAndDeletedAndStatus(Domain domain, Integer deleted, Integer status);

    /**
     * Spring turns the status array into an IN list, so for example {1,2} counts rows whose status
     * is 1 or 2.
     */
    Integer countByDepartmentAndDeletedAndStatusInAndDomain(OrgConfigDepartment department, Integer deleted, Integer[] status, Domain domain);

    Integer countByDepartmentAndDeletedAndStatusInAndUserAndDomain(OrgConfigDepartment department, Integer deleted, Integer[] status, User user, Domain domain);

    /**
     * SUM over no rows yields null in JPQL, so this returns null rather than 0 when the domain has
     * no matching resources.
     */
    @Query("select sum(r.pack.cpuNum) from Resource r where r.domain.id=:domainId and r.deleted = 0 and r.status in (-6,1,2,4,5,6)")
    Integer sumCpuByDomain(@Param("domainId") Long domainId);

    /**
     * Returns one Object[] of [cpu sum, memory sum]; coalesce makes an empty domain give 0 and 0
     * instead of nulls.
     */
    @Query("select coalesce(sum(r.pack.cpuNum), 0), coalesce(sum(r.pack.memoryNum), 0) from Resource r where r.domain.id=:domainId and r.deleted = 0 and r.status in (-6,1,2,4,5,6)")
    List<Object[]> sumCpuMemoryByDomain(@Param("domainId") Long domainId);

    Integer countByPackAndDeleted(PricePackage pack, int deleted);

    Integer countByDomainAndDeletedAndStatusIn(Domain domain, Integer deleted, Integer[] status);

    /**
     * Each element is [PricePackage, count]. The same deleted value filters both the resource and
     * its package, so passing 0 counts only live resources on live packages.
     */
    @Query("select e.pack,count(e.id) from Resource e where e.domain=?1 and e.deleted =?2 and e.pack.deleted=?2 group by e.pack")
    List<Object[]> countByDomainAndDeletedGroupByPricePackage(Domain domain,int deleted);

    /**
     * imageName is a LIKE pattern, so the caller supplies any % wildcards.
     */
    @Query("select count(*) from Resource s where s.image like ?1 and s.domain=?2 and s.deleted=?3")
    Integer countByImageLikeAndDomainAndDeleted(String imageName, Domain domain, int deleted);

    /**
     * Each row is [status, count] for live resources of the domain; statuses with no rows are
     * absent rather than reported as 0.
     */
    @Query(value = "SELECT `status` ,count(*) from t_resource where deleted = 0 and domain_id = ?1 GROUP BY `status`", nativeQuery = true)
    List<Object[]> countGroupByStatus(Long domainId);

    @Query("from Resource r where r.domain=?1 and r.deleted=?2 and r.tKeyPair=?3")
    List<Resource> findByDomainAndDeletedAndTKeyPair(Domain domain, int deleted,TKeyPair tKeyPair);

    /**
     * Counts resources still pointing at the key pair with the given deleted flag, regardless of
     * domain.
     */
    @Query("select count(r) from Resource r where r.tKeyPair=?1 and r.deleted=?2")
    Integer countByTKeyPairAndDeleted(TKeyPair tKeyPair, int deleted);

    @Query("from Resource r where r.tKeyPair=?1 and r.deleted=?2")
    List<Resource> findByTKeyPairAndDeleted(TKeyPair tKeyPair, int deleted);
}
