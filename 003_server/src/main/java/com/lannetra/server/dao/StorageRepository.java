/*
 * Reads storage records for quota accounting, lookups, in-use checks and duplicate-name checks,
 * using Spring Data derived queries, JPQL and native MySQL queries. Most lookups take a deleted
 * flag, while the JPQL sums and counts mostly fix deleted = 0 or take it as a parameter. Many of
 * them leave out type 2 storages, which sumRbdAllocatedQuota totals on its own. Every capacity sum
 * is wrapped in coalesce, so it returns 0 rather than null when no row matches. The referencedBy
 * queries look at other modules' join tables to report whether a storage is still linked.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.TKeyPair;
import com.lannetra.server.entity.User;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StorageRepository extends BaseRepository<Storage, Long>, JpaSpecificationExecutor<Storage> {
    /**
     * 获取所有存储分配总容量
     *
     * @param org
     * @param domainId
     * @return
     */
    @Query("select coalesce(sum(s.capacity),0) from Storage s,OrgConfigDepartment o where s.department.id = o.id and o.orgConfig.organization = :org and s.deleted = 0 and s.type <> 2 and s.domain.id = :domain")
    Integer sumQuotaAllocatedByOrgAndDomainId(@Param("org") Organization org, @Param("domain") Long domainId);

    /**
     * 根据id获取已经分配的存储容量
     *
     * @param id
     * @return
     */
    @Query("select coalesce(sum(s.capacity),0) from Storage s where s.department.id=?1 and s.deleted = 0 and s.domain=?2 and s.type <> 2")
    Integer sumQuotaAllocatedByDepIdAndDomain(Long id, Domain domain);

    /**
     * Same department allocation sum as the Domain-entity variant above, but keyed by the domain's
     * id, so the caller needs no loaded Domain. Status is not filtered, so storages in any status
     * count toward the total.
     */
    @Query("select coalesce(sum(s.capacity),0) from Storage s where s.department.id=?1 and s.deleted = 0 and s.domain.id=?2 and s.type <> 2")
    Integer sumQuotaAllocatedByDepIdAndDomainId(Long id, Long domainId);

    /**
     * 获取存储详情
     *
     * @param id
     * @param deleted
     * @return
     */
    Storage findByIdAndDeleted(Long id, Integer deleted);


    /**
     * 获取全部没有删除的非块存储(所属实例启用且未删除),用以调度查询状态
     *
     * @return
     */
    @Query("from Storage s where s.deleted =0 and s.type <> 2 and s.domain.status = 1 and s.domain.deleted = 0")
    List<Storage> findSchedule();

    /**
     * 通过多字段+关键字搜索
     *
     * @param keyWord
     * @param keyWord1
     * @return
     */
    @Query("select e from Storage e where e.name like ?1 or e.guid like ?2")
    List<Storage> findByNameLikeOrGuidLike(String keyWord, String keyWord1);


    /**
     * Batch lookup by ids with one deleted flag. Ids that do not exist, or whose rows carry
     * another flag, are simply absent, so the result can be shorter than the input list.
     */
    List<Storage> findByIdInAndDeleted(List<Long> ids, Integer deleted);

    /**
     * 根据id获取指定用户的存储
     *
     * @param id
     * @param user
     * @param deleted
     * @return
     */
    Storage findByIdAndUserAndDeleted(Long id, User user, Integer deleted);

    /**
     * 获取已经分配存储的总大小
     *
     * @param id
     * @param domain
     */
    @Query("select coalesce(sum(s.capacity),0) from Storage s where s.department.id=?1 and s.deleted = 0 and s.status in (0,1) and s.domain=?2 and s.type <> 2")
    Integer sumQuotaAllocatedByDepIdAndStatusInAndDomain(Long id, Domain domain);

    /**
     * One user's share of a department's allocation in one domain: the capacity of that user's
     * non-deleted, non-type-2 storages in any status, or 0 when the user owns none.
     */
    @Query("select coalesce(sum(s.capacity),0) from Storage s where s.department.id=?1 and s.deleted = 0 and s.user=?2 and s.domain=?3 and s.type <> 2")
    Integer sumQuotaAllocatedByDepIdAndUserAndDomain(Long id, User user, Domain domain);

    /**
     * 获取用户已经分配存储的总大小
     *
     * @param id
     * @param user
     */
    @Query("select coalesce(sum(s.capacity),0) from Storage s where s.department.id=?1 and s.deleted = 0 and s.status in (0,1) and s.user=?2 and s.domain=?3 and (s.type <> 2)")
    Integer sumQuotaAllocatedByDepIdAndStatusInAndUserAndDomain(Long id, User user, Domain domain);

    /**
     * Derived count with no deleted or type condition, so soft-deleted storages of the department
     * are counted too.
     */
    Integer countByDepartmentId(Long id);

    /**
     * 获取块存储已分配总容量
     *
     * @param domainId
     * @return
     */
    @Query("select coalesce(sum(s.capacity),0) from Storage s where s.deleted = 0 and s.domain.id=?1 and s.type=2")
    Integer sumRbdAllocatedQuota(Long domainId);

    /**
     * 通过存储名获取存储对象
     *
     * @param name
     * @param deleted
     * @return
     */
    Storage findTopByNameAndDeleted(String name, Integer deleted);


    /**
     * Returns 1 if at least one resource whose deleted is not 1 links this storage through the
     * resource join table, otherwise 0. The inner select stops at the first match with limit 1,
     * and ifnull turns an empty result into 0. A parent row whose deleted is null fails the != 1
     * test under SQL null rules and is not counted.
     */
    @Query(nativeQuery = true, value = "select ifnull((select 1 from t_resource_storages s join t_resource t on t.id = s.resource_id where s.storage_id = :id and t.deleted !=1 limit 1),0)")
    Integer referencedByResource(@Param("id") Long id);

    /**
     * Same 0 or 1 existence check as referencedByResource, made against services through the
     * service storage join table.
     */
    @Query(nativeQuery = true, value = "select ifnull((select 1 from t_service_storages s join t_service t on t.id = s.service_id where s.storage_id = :id and t.deleted !=1 limit 1),0)")
    Integer referencedByService(@Param("id") Long id);

    /**
     * Same check for jobs. The link goes through job versions, so a single version with deleted
     * not 1 that references the storage yields 1.
     */
    @Query(nativeQuery = true, value = "select ifnull((select 1 from t_job_storages s join t_job_version t on t.id = s.job_version_id where s.storage_id = :id and t.deleted !=1 limit 1),0)")
    Integer referencedByJob(@Param("id") Long id);

    /**
     * Same check for mlab projects through their project storage table. Together, the four checks
     * cover resources, services, job versions and mlab projects.
     */
    @Query(nativeQuery = true, value = "select ifnull((select 1 from t_mlab_project_storage s join t_mlab_project t on t.id = s.project_id where s.storage_id = :id and t.deleted !=1 limit 1),0)")
    Integer referencedByMlab(@Param("id") Long id);

    /**
     * Capacity sum for one user's storages in a department and domain, created inside an inclusive
     * window (both bounds use >= and <=). Unlike most department sums, it neither excludes type 2
     * nor filters status.
     */
    @Query("select coalesce(sum(s.capacity),0) from Storage s where s.department.id=?1 and s.deleted = 0 and s.domain=?2  and s.user=?3 and s.createdAt>=?4 and s.createdAt<=?5")
    Integer sumQuotaAllocatedByDepIdAndDomainAndUserAndCreatedAtBetween(Long depId, Domain domain, User user, Date start, Date end);

    /**
     * 通过存储名获取指定实例下的存储对象
     *
     * @param name
     * @param deleted
     * @param domain
     * @return
     */
    Storage findTopByNameAndDeletedAndDomain(String name, Integer deleted, Domain domain);

    /**
     * Lists exactly the rows that the created-at window sum above adds up, because both use the
     * same where clause. Identical arguments therefore give a consistent list and total.
     */
    @Query("from Storage s where s.department.id=?1 and s.deleted = 0 and s.domain=?2  and s.user=?3 and s.createdAt>=?4 and s.createdAt<=?5")
    List<Storage> findByDepIdAndDomainAndUserAndCreatedAtBetween(Long depId, Domain domain, User user, Date start, Date end);

    /**
     * 获取用户已经分配存储总容量
     *
     * @param id
     * @param domain
     * @param user
     * @return
     */
    @Query("select coalesce(sum(s.capacity),0) from Storage s where s.department.id=?1 and s.deleted = 0 and s.domain=?2  and s.user=?3")
    Integer sumQuotaAllocatedByDepIdAndDomainAndUser(Long id, Domain domain, User user);

    /**
     * 获取存储列表
     *
     * @param user
     * @param domain
     * @param department
     * @param status
     * @param deleted
     * @return
     */
    List<Storage> findByUserIdAndDomainIdAndDepartmentIdAndStatusAndDeletedAndTypeNot(Long user, Long domain, Long department, Integer status, Integer deleted, Integer type);

    /**
     * Department storages with the given deleted flag, excluding type 2. Domain is not filtered,
     * so storages from every domain of the department are returned.
     */
    @Query("from Storage s where s.department.id=?1 and s.deleted=?2 and (s.type <> 2)")
    List<Storage> findByDepIdAndDeleted(Long depId,Integer deleted);

    /**
     * 通过用户id获取当前用户主存储
     * @param userId
     * @param domain
     * @return
     */
    @Query("from Storage where user.id = ?1 and name = user.guid and deleted=0 and domain.id=?2")
    Storage findByUserIdAndGuidAndDomainId(Long userId, Long domain);

    /**
     * 统计部门下同名存储数量
     * @param name
     * @param id
     * @param deleted 0
     * @return
     */
    Integer countByNameAndDepartmentIdAndDeleted(String name, Long id, Integer deleted);

    /**
     * 统计部门下除指定存储外的同名存储数量
     * @param name
     * @param id
     * @param deleted 0
     * @param storageId
     * @return
     */
    Integer countByNameAndDepartmentIdAndDeletedAndIdNot(String name, Long id, Integer deleted, Long storageId);

    /**
     * Keyword search within one domain. The parentheses apply the domain condition to both the
     * name match and the guid match. Callers pass complete like patterns, including any %
     * wildcards, and deleted rows are not filtered out.
     */
    @Query("select e from Storage e where e.domain=?3 and (e.name like ?1 or e.guid like ?2)")
    List<Storage> findByNameLikeOrGuidLikeAndDomain(String keyWord, String keyWord1, Domain domain);

    /**
     * One user's storages in one department with the given deleted flag, across all domains and
     * types.
     */
    List<Storage> findByUserAndDepartmentAndDeleted(User user, OrgConfigDepartment department, Integer deleted);

    /**
     * Counts a domain's storages for one deleted flag, with all types and statuses included.
     */
    Integer countByDomainAndDeleted(Domain domain, Integer deleted);

    /**
     * Every storage of the domain, including deleted ones, since no flag is applied.
     */
    List<Storage> findByDomain(Domain domain);

    /**
     * One user's storages whose department is any member of the given list, within one domain.
     * Deleted rows are included.
     */
    List<Storage> findByUserAndDepartmentInAndDomain(User user, List<OrgConfigDepartment> allDepartments, Domain domain);

    /**
     * Single-department form of the list query above, again without a deleted filter.
     */
    List<Storage> findByUserAndDepartmentAndDomain(User user, OrgConfigDepartment department, Domain domain);

    /**
     * Counts a domain's storages for a deleted flag and one status value, which the third argument
     * matches by equality.
     */
    Integer countByDomainAndDeletedAndStatus(Domain domain, Integer deleted, Integer in);

    /**
     * 统计某组织下的同名存储数量 排查重复存储名
     *
     * @param organization
     * @param name
     * @param id：修改存储名时用的排除验证，不排查自身
     * @param deleted
     * @return
     */
    @Query("SELECT count(*) from Storage s where s.user.organization = ?1 and s.name = ?2 and s.id != ?3 and s.deleted = ?4")
    Integer countByNameAndIdNotAndDeleted(Organization organization, String name, Long id, Integer deleted);

    /**
     * 通过guid获取存储信息
     *
     * @param guid
     * @return
     */
    Storage findByGuid(String guid);

    /**
     * Counts a department's storages in one domain for a deleted flag, excluding type 2. The
     * variants below narrow this by user, by one exact status, or by the fixed status set -9 and
     * -1.
     */
    @Query("select count(s) from Storage s where s.department=?1 and s.deleted=?2 and s.domain=?3 and s.type <> 2")
    Integer countByDepartmentAndDeletedAndDomain(OrgConfigDepartment department, Integer deleted, Domain domain);

    /**
     * Per-user form of the department count above.
     */
    @Query("select count(s) from Storage s where s.department=?1 and s.deleted=?2 and s.user=?3 and s.domain=?4 and s.type <> 2")
    Integer countByDepartmentAndDeletedAndUserAndDomain(OrgConfigDepartment department, Integer deleted, User user, Domain domain);

    /**
     * Department count for one exact status value.
     */
    @Query("select count(s) from Storage s where s.department=?1 and s.deleted=?2 and s.status=?3 and s.domain=?4 and s.type <> 2")
    Integer countByDepartmentAndDeletedAndStatusAndDomain(OrgConfigDepartment department, Integer deleted, Integer status, Domain domain);

    /**
     * Exact-status department count narrowed further to one user.
     */
    @Query("select count(s) from Storage s where s.department=?1 and s.deleted=?2 and s.status=?3 and s.user=?4 and s.domain=?5 and s.type <> 2")
    Integer countByDepartmentAndDeletedAndStatusAndUserAndDomain(OrgConfigDepartment department, Integer deleted, Integer status, User user, Domain domain);

    /**
     * Counts storages whose status is -9 or -1. The set is written into the query, not passed in.
     */
    @Query("select count(s) from Storage s where s.department=?1 and s.deleted=?2 and s.status in (-9,-1) and s.domain=?3 and s.type <> 2")
    Integer countByDepartmentAndDeletedAndStatusInAndDomain(OrgConfigDepartment department, Integer deleted, Domain domain);

    /**
     * Per-user form of the fixed status-set count above.
     */
    @Query("select count(s) from Storage s where s.department=?1 and s.deleted=?2 and s.status in (-9,-1) and s.user=?3 and s.domain=?4 and s.type <> 2")
    Integer countByDepartmentAndDeletedAndStatusInAndUserAndDomain(OrgConfigDepartment department, Integer deleted, User user, Domain domain);


    /**
     * Native grouping of a domain's non-deleted storages by status. Each Object[] row holds the
     * status at index 0 and its count at index 1. A status with no storages produces no row, and
     * type 2 storages are included.
     */
    @Query(nativeQuery = true, value = "SELECT `status` ,count(*) from t_storage where deleted = 0 and domain_id = ?1 GROUP BY `status`")
    List<Object[]> countGroupByStatus(Long domainId);

    /**
     * Counts storages bound to this key pair that carry the given deleted flag.
     */
    @Query("select count(s) from Storage s where s.tKeyPair=?1 and s.deleted=?2")
    Integer countByTKeyPairAndDeleted(TKeyPair keyPair, int del);

    /**
     * Lists the same rows that the key pair count above tallies.
     */
    @Query("from Storage s where s.tKeyPair=?1 and s.deleted=?2")
    List<Storage> findByTKeyPairAndDeleted(TKeyPair keyPair, int del);
}
