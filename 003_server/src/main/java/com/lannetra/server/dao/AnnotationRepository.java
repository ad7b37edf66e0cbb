/*
 * Queries annotation projects for counting, listing and resource accounting, mostly filtered by
 * department, domain, user, status and the soft-delete flag. Derived count methods serve
 * name-uniqueness checks and per-status totals, while JPQL and native queries sum CPU and memory
 * from each project's price package or group counts by status. Several queries fix deleted = 0 and
 * status = 1 inside the query text, so callers supply those values only to the derived methods.
 * Aggregates return Object[] rows whose column order follows the select clause.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Combines the base repository with specification support, so callers can build dynamic filters
 * beyond these fixed queries.
 */
public interface AnnotationRepository extends BaseRepository<Annotation, Long>, JpaSpecificationExecutor<Annotation> {
    /**
     * Name-uniqueness check inside one department; it returns a count rather than a boolean, so
     * callers compare the result against zero.
     */
    Integer countByNameAndDepartmentIdAndDeleted(String name, Long departmentId, Integer deleted);

    /**
     * Batch fetch by ids that skips any id whose row has a different deleted value; the result can
     * be shorter than the input list, and its order is not tied to the input order.
     */
    List<Annotation> findByIdInAndDeleted(List<Long> ids, Integer deleted);

    /**
     * Counts a department's projects in one domain; the status and user variants below add those
     * filters to the same base query.
     */
    Integer countByDepartmentAndDeletedAndDomain(OrgConfigDepartment department, Integer deleted, Domain domain);

    //根据状态统计
    Integer countByDepartmentAndDeletedAndStatusAndDomain(OrgConfigDepartment department, Integer deleted, Integer status, Domain domain);

    //根据用户统计
    Integer countByDepartmentAndDeletedAndUserAndDomain(OrgConfigDepartment department, Integer deleted, User user, Domain domain);

    //统计 部门内的创建的项目
    Integer countByDepartmentAndDeletedAndStatusAndUserAndDomain(OrgConfigDepartment department, Integer deleted, Integer status, User user, Domain domain);

    //获取部门 所有项目
    List<Annotation> findByDepartmentAndDeleted(OrgConfigDepartment department,Integer deleted);

    /**
     * Uniqueness check for a rename: it excludes the project's own id, so keeping the current name
     * counts zero. Example: renaming project 7 to a name that only project 7 uses returns 0.
     */
    Integer countByNameAndDepartmentAndDeletedAndIdNot(String name, OrgConfigDepartment department,Integer deleted,Long id);

    //获取 资源中心项目
    List<Annotation> findByStorageAndDeleted(Storage storage,Integer delete);

    //获取项目状态列表
    Integer countByDepartmentAndDeletedAndStatusInAndDomain(OrgConfigDepartment department, Integer deleted, Integer[] statusList, Domain domain);

    /**
     * The status-set counts take an array that Spring Data expands into an IN clause, so a project
     * counts if its status equals any element.
     */
    Integer countByDepartmentAndDeletedAndStatusInAndUserAndDomain(OrgConfigDepartment department, Integer deleted, Integer[] statusList, User user, Domain domain);
    /**
     * 硬件租户下创建的标注数量
     */
    Integer countByDomainAndDeleted(Domain domain,Integer deleted);

    /**
     * 计费插件
     * 返回
     * [PricePackage对象, 创建的资源数量]
     */
    @Query("select a.pack,count(a.id) from Annotation a where a.domain=?1 and a.deleted =?2 and a.pack.deleted=?2 group by a.pack")
    List<Object[]> countByDomainAndDeletedGroupByPricePackage(Domain domain, int deleted);

    /**
     * Native grouping over the whole domain: each row is [status, count], and a status with no
     * live projects produces no row, so a missing status means zero.
     */
    @Query(nativeQuery = true,value = "SELECT `status` ,count(*) from t_annotation where deleted = 0 and domain_id = ?1 GROUP BY `status`")
    List<Object[]> countGroupByStatus(Long domainId);

    /**
     * 硬件租户 除配置 外
     * 不同状态 的项目 数量
     */
    Integer countByDomainAndDeletedAndStatus(Domain domain, Integer deleted,Integer status);

    /**
     * Domain-wide form of the status-set count, with no department or user filter.
     */
    Integer countByDomainAndDeletedAndStatusIn(Domain domain, int deleted, Integer[] statusList);
    /**
     * Unlike the derived counts, this JPQL fixes deleted = 0 and status = 1 in the query text, so
     * only the department and domain vary.
     */
    @Query("from Annotation s where s.department=?1 and s.deleted = 0 and s.domain=?2 and s.status = 1")
    List<Annotation> findBuildByDepAndDomain(OrgConfigDepartment department,Domain domain);

    /**
     * Same query as the one above, narrowed to one creator through s.user.
     */
    @Query("from Annotation s where s.department=?1 and s.deleted = 0 and s.domain=?2 and s.user=?3 and s.status = 1")
    List<Annotation> findBuildByDepAndDomainAndUser(OrgConfigDepartment department,Domain domain, User user);
    /**
     * 查询 属于该部门、租户、价格包的 且 正在请求的 非删除项目
     * @param department
     * @param domain
     * @param ids
     * @return
     */

    @Query("from Annotation s where s.department=:dep and s.deleted = 0 and s.domain=:domain and s.pack.id in :ids and s.user=:user and s.status = 1")
    List<Annotation> findGpuBuildByDepAndDomainAndPriceIdInAndUser(@Param("dep") OrgConfigDepartment department, @Param("domain") Domain domain, @Param("ids") List<Long> ids, @Param("user") User user);

    /**
     * Sums price-package CPU over projects in status 0 or 1. JPQL SUM over no rows is null, so
     * this Integer can be null, unlike the coalesce version below. The path a.pack is an implicit
     * inner join, so projects without a package are left out.
     */
    @Query("select sum(a.pack.cpuNum) from Annotation a where a.domain.id=:domainId and a.deleted = 0 and a.status in (0,1)")
    Integer sumCpuByDomain(@Param("domainId") Long domainId);

    /**
     * 当前租户下创建项目的资源总和（状态0、1)
     * @param domainId 租户id
     * @return CPU和内存 的和
     */
    @Query("select coalesce(sum(a.pack.cpuNum), 0), coalesce(sum(a.pack.memoryNum), 0) from Annotation a where a.domain.id=:domainId and a.deleted = 0 and a.status in (0,1)")
    List<Object[]> sumCpuMemoryByDomain(@Param("domainId") Long domainId);
    //根据组织查询未删除并且未创建的标注（标记正在请求中）
    @Query("from Annotation s where s.department.orgConfig.organization=?1 and s.deleted = 0 and s.domain=?2 and s.status = 1")
    List<Annotation> findBuildByOrgAndDomain(Organization org, Domain domain);

    /**
     * 查询 属于该租户、价格包的 且 正在请求的 未删除项目
     * @param org
     * @param domain
     * @param ids 价格包id数组
     * @return
     */
    @Query("from Annotation s where s.department.orgConfig.organization=:org and s.deleted = 0 and s.domain=:domain and s.pack.id in :ids and s.status = 1")
    List<Annotation> findGpuBuildByOrgAndDomainAndPriceIdIn(@Param("org") Organization org, @Param("domain") Domain domain, @Param("ids") List<Long> ids);

    /**
     * 查询 属于该部门、租户、价格包的 且 正在请求的 非删除项目
     * @param department
     * @param domain
     * @param ids 价格包id数组
     * @return
     */
    @Query("from Annotation s where s.department=:dep and s.deleted = 0 and s.domain=:domain and s.pack.id in :ids and s.status = 1")
    List<Annotation> findGpuBuildByDepAndDomainAndPriceIdIn(@Param("dep") OrgConfigDepartment department, @Param("domain") Domain domain, @Param("ids") List<Long> ids);

    //获取租户下 所有标注
    List<Annotation> findByDomainAndDeleted(Domain domain,int deleted);

    /**
     * 根据租户查询guid
     * @param domain
     * @return
     */
    @Query("select a.guid from Annotation a  where a.domain=:domain and a.deleted = 0")
    List<String> findAllGuidByDeletedAndDomain(@Param("domain") Domain domain);

    /**
     * A non-zero result means at least one project with that deleted value still points at the
     * package.
     */
    Integer countByPackAndDeleted(PricePackage pack, int deleted);

    /**
     * Matches on the storage's id through the association path, so the Storage entity need not be
     * loaded first.
     */
    Integer countByStorageIdAndDeleted(Long storageId, Integer deleted);

    /**
     * @param name 模糊查询名
     * @param guid 模糊查询代码
     * @return
     */
    @Query(nativeQuery = true, value = "select * from t_annotation where (name like ?1 or guid like ?2) and deleted is not null")
    List<Annotation> findByNameLikeOrGuidLike(String name, String guid);

    // 审核定时器中使用
    @Query(nativeQuery = true, value = "select * from t_annotation where id=?1 and deleted is not null")
    Annotation findByIdAndDeletedNotNull(Long regId);

    //获取所有Schedule项目
    @Query("from Annotation a where a.deleted = 0 and a.domain.deleted=0 and a.domain.status = 1")
    List<Annotation> findSchedule();
}
