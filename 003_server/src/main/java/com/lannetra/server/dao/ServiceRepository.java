/*
 * Spring Data JPA repository for Service rows. Most filters read the service's current deploy
 * record (status, pack, guid, model version) rather than the service row itself. Path navigation
 * through current is an inner join, so services without a current record drop out of those
 * queries. Build queries use statuses (1,2), while totals and model-version lookups use 0 to 5.
 * These lists differ from the ones in ResourceRepository and must be kept in step with their own
 * callers.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ServiceRepository extends BaseRepository<Service, Long>, JpaSpecificationExecutor<Service> {

    /**
     * Counts only services whose department's orgConfig has level 1, unlike
     * findBuildByOrgAndDomain, which matches departments at any level.
     */
    @Query("select count(1) from Service s where s.department.orgConfig.level=1 and s.department.orgConfig.organization=?1 and s.deleted=?2")
    Integer countByDepOrganizationAndDeleted(Organization organization, Integer deleted);

    /**
     * Uniqueness check within one department and domain; excluding id lets a service keep its own
     * name on update.
     */
    Integer countByNameAndDepartmentIdAndDomainIdAndDeletedAndIdNot(String name, Long departmentId, Long domainId, Integer deleted, Long id);

    List<Service> findByIdInAndDeleted(List<Long> ids, Integer deleted);

    Service findByIdAndDeleted(Long id, Integer deleted);

    /**
     * A service is scheduled only when its current deploy is live and outside statuses -2, -1 and
     * 0, and its domain is live with status 1.
     */
    @Query("from Service s where s.current.status not in (-2, -1, 0) and s.current.deleted = 0 and s.domain.deleted = 0 and s.domain.status = 1")
    List<Service> findSchedule();

    Integer countByUserAndDeleted(User user, Integer deleted);

    /**
     * The guid comes from the current deploy, so a service without a current record is not
     * returned even when its name matches.
     */
    @Query("select e from Service e where e.name like ?1 or e.current.guid like ?2")
    List<Service> findByNameLikeOrGuidLike(String name, String guid);

    Integer countByNameAndDepartmentAndDeleted(String name, OrgConfigDepartment department, Integer deleted);

    List<Service> findByDepartmentAndDeleted(OrgConfigDepartment department, Integer deleted);

    Integer countByDepartmentAndDeletedAndDomain(OrgConfigDepartment department, Integer deleted, Domain domain);

    /**
     * CurrentStatus in the method name reads current.status, not a status field on the service.
     */
    Integer countByDepartmentAndDeletedAndCurrentStatusAndDomain(OrgConfigDepartment department, Integer deleted, Integer status, Domain domain);

    Integer countByDepartmentAndDeletedAndUserAndDomain(OrgConfigDepartment department, Integer deleted, User user, Domain domain);

    Integer countByDepartmentAndDeletedAndCurrentStatusAndUserAndDomain(OrgConfigDepartment department, Integer deleted, Integer status, User user, Domain domain);

    Integer countByDepartment(OrgConfigDepartment department);

    /**
     * Stop candidates are live services whose current deploy status is one of -5, -4, -3 or 1 to
     * 5.
     */
    @Query("from Service s where s.domain=?1 and s.user=?2 and s.department=?3 and s.deleted=0" +
            " and s.current.status in (-5,-4,-3,1,2,3,4,5)")
    List<Service> findStopService(Domain domain, User user, OrgConfigDepartment department);

    Integer countByDepartmentAndDeletedAndDomainAndUser(OrgConfigDepartment department, Integer deleted, Domain domain, User user);

    List<Service> findByCurrentModelVersionAndDeleted(ModelVersion modelVersion, Integer deleted);


    /**
     * Build queries count only current statuses 1 and 2, a narrower set than the totals below use.
     */
    @Query("from Service s where s.department=?1 and s.deleted = 0 and s.domain=?2 and s.current.status in (1,2)")
    List<Service> findBuildByDepAndDomain(OrgConfigDepartment department, Domain domain);

    /**
     * Same as findBuildByDepAndDomain, narrowed to services whose current deploy uses a price
     * package id in ids.
     */
    @Query("from Service s where s.department=:dep and s.deleted = 0 and s.domain=:domain and s.current.pack.id in :ids and s.current.status in (1,2)")
    List<Service> findGpuBuildByDepIdAndDomainAndPriceIdIn(@Param("dep") OrgConfigDepartment department ,@Param("domain") Domain domain,  @Param("ids")List<Long> ids);

    @Query("from Service s where s.department=?1 and s.deleted = 0 and s.domain=?2 and s.user=?3 and s.current.status in (1,2)")
    List<Service> findBuildByDepAndDomainAndUser(OrgConfigDepartment department, Domain domain, User user);

    @Query("from Service s where s.department=:dep and s.deleted = 0 and s.domain=:domain and s.current.pack.id in :ids and s.user=:user and s.current.status in (1,2)")
    List<Service> findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(@Param("dep")OrgConfigDepartment department, @Param("domain") Domain domain,  @Param("ids")List<Long> ids, @Param("user") User user);

    /**
     * Matches departments at any orgConfig level within the organization.
     */
    @Query("from Service s where s.department.orgConfig.organization=?1 and s.deleted = 0 and s.domain=?2 and s.current.status in (1,2)")
    List<Service> findBuildByOrgAndDomain(Organization organization, Domain domain);

    @Query("from Service s where s.department.orgConfig.organization=:org and s.deleted = 0 and s.domain=:domain and s.current.pack.id in :ids and s.current.status in (1,2)")
    List<Service> findGpuBuildByOrgAndDomainAndPriceIdIn(@Param("org")Organization organization ,@Param("domain") Domain domain,  @Param("ids")List<Long> ids);

    /**
     * Returns services on the model version whose current status is 0 to 5, with the deleted flag
     * supplied by the caller.
     */
    @Query("from Service s where s.current.modelVersion=?1 and s.deleted=?2 and s.current.status in (0,1,2,3,4,5)")
    List<Service> findByCurrentModelVersionAndDeletedAndStstusIn(ModelVersion modelVersion, Integer deleted);

    List<Service> findAllByDeletedAndDomain(Integer deleted,Domain domain);


    /**
     * Returns the current deploy guid of each live service in the domain; a service without a
     * current record yields no entry.
     */
    @Query("select s.current.guid from Service s where s.domain=:domain and s.deleted = 0")
    List<String>findAllGuidByDeletedAndDomain(@Param("domain") Domain domain);

    /**
     * The parentheses keep the domain filter on both LIKE branches.
     */
    @Query("select e from Service e where e.domain=?3 and (e.name like ?1 or e.current.guid like ?2)")
    List<Service> findByNameLikeOrGuidLikeAndDomain(String name, String guid, Domain domain);

    List<Service> findByUserAndDepartment(User user, OrgConfigDepartment department);

    Integer countByDomainAndDeleted(Domain domain, Integer deleted);

    List<Service> findByDomain(Domain domain);

    List<Service> findByDomainAndDeleted(Domain domain,Integer deleted);

    Integer countByDomainAndDeletedAndCurrentStatus(Domain domain, Integer deleted, Integer status);

    Integer countByDepartmentAndDeletedAndCurrentStatusInAndDomain(OrgConfigDepartment department, Integer deleted, Integer[] status, Domain domain);

    Integer countByDepartmentAndDeletedAndCurrentStatusInAndUserAndDomain(OrgConfigDepartment department, Integer deleted, Integer[] status, User user, Domain domain);

    /**
     * Returns null, not 0, when no service matches, because SUM over no rows is null.
     */
    @Query("select sum(s.current.pack.cpuNum) from Service s where s.domain.id=:domainId and s.deleted = 0 and s.current.status in (0,1,2,3,4,5)")
    Integer sumCpuByDomain(@Param("domainId") Long domainId);

    /**
     * Returns one Object[] of [cpu sum, memory sum] taken from the current deploy's package;
     * coalesce turns an empty match into 0.
     */
    @Query("select coalesce(sum(s.current.pack.cpuNum), 0), coalesce(sum(s.current.pack.memoryNum), 0) from Service s where s.domain.id=:domainId and s.deleted = 0 and s.current.status in (0,1,2,3,4,5)")
    List<Object[]> sumCpuMemoryByDomain(@Param("domainId") Long domainId);

    Integer countByDomainAndDeletedAndCurrentStatusIn(Domain domain, int deleted, Integer[] status);

    /**
     * The same deleted value filters the service and its current package; each element is
     * [PricePackage, count].
     */
    @Query("select e.current.pack,count(e.id) from Service e where e.domain=?1 and e.deleted =?2 and e.current.pack.deleted=?2 group by e.current.pack")
    List<Object[]> countByDomainAndDeletedGroupByPricePackage(Domain domain, int deleted);

    /**
     * Joins each live service to its current deploy row and groups by that row's status; statuses
     * with no services are absent.
     */
    @Query(value = "SELECT current.`status`, count(*)  FROM t_service AS service, t_service_deploy AS current  WHERE service.deleted = 0 AND service.domain_id = ?1  AND service.current_id = current.id GROUP BY current.STATUS", nativeQuery = true)
    List<Object[]> countGroupByStatus(Long domainId);
}
