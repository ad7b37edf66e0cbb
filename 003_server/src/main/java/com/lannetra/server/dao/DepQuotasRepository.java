/*
 * Stores per-department quotas within a hardware domain and totals them per organization. The sum
 * queries skip rows whose quota is -1 and rows of deleted departments, so quotas of 10, -1 and 20
 * on live departments sum to 30; with no such rows SUM gives null rather than zero. Each
 * get-scheduled query selects the rows whose time field for its kind is not -1.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface DepQuotasRepository extends BaseRepository<DepQuotas, Long> {

    /**
     * 返回组织下已分配总存储配额，-1：不限制
     * @param organization
     * @param id 硬件id
     * @return
     */
    @Query("select sum(s.storage) from DepQuotas s where s.organization=?1 and s.domain.id=?2 and s.department.deleted=0 and s.storage!=-1")
    Integer sumOrgAllocated(Organization organization, Long id);

    /**
     * 返回部门已分配存储配额
     *
     * @param department
     * @param id 硬件id
     * @return
     */
    DepQuotas findByDepartmentAndDomainId(OrgConfigDepartment department, Long id);
    /**
     * Entity-based form of the lookup above; each returns one DepQuotas or null, and throws if a
     * department has more than one row for the domain.
     */
    DepQuotas findByDepartmentAndDomain(OrgConfigDepartment department, Domain domain);
    /**
     * Id-only form, which works without loading the department or domain entities.
     */
    DepQuotas findByDepartmentIdAndDomainId(Long departmentId, Long domainId);

    /**
     * Selects every quota row whose resourceTime is not -1, across all organizations and with no
     * deleted filter.
     */
    @Query("from DepQuotas q where q.resourceTime!=-1")
    List<DepQuotas> getScheduledResource();

    /**
     * Same pattern, applied to jobTime.
     */
    @Query("from DepQuotas q where q.jobTime!=-1")
    List<DepQuotas> getScheduledJob();

    /**
     * Same pattern, applied to modelTime.
     */
    @Query("from DepQuotas q where q.modelTime!=-1")
    List<DepQuotas> getScheduledService();
    /**
     * 返回组织下硬件租户中所有部门最大CPU总配额
     * @param organization 某组织
     * @param domainId 硬件租户
     * @return
     */
    @Query("select sum(s.cpuQuota) from DepQuotas s where s.organization=?1 and s.domain.id=?2 and s.department.deleted=0 and s.cpuQuota!=-1")
    Integer sumOrgCpuAllocated(Organization organization, Long domainId);

    /**
     * 返回组织下硬件租户中所有部门最大的内存总配额
     *
     * @param organization 某组织
     * @param domainId 硬件租户
     * @return
     */
    @Query("select sum(s.memoryQuota) from DepQuotas s where s.organization=?1 and s.domain.id=?2 and s.department.deleted=0 and s.memoryQuota!=-1")
    Integer sumOrgMemoryAllocated(Organization organization, Long domainId);

    /**
     * Batch form for several departments in one domain; a department without a quota row is simply
     * absent from the list.
     */
    List<DepQuotas> findByDepartmentIdInAndDomain(List<Long> departmentIds, Domain domain);
    /**
     * Same pattern as the other scheduled queries, applied to automlTime.
     */
    @Query("from DepQuotas q where q.automlTime!=-1")
    List<DepQuotas> getScheduledAutoml();

    /**
     * 返回组织下硬件租户中所有部门最大存储总配额
     * @param organization 某组织
     * @param domainId 硬件租户
     * @return
     */
    @Query("select sum(s.harborStorage) from DepQuotas s where s.organization=?1 and s.domain.id=?2 and s.department.deleted=0 and s.harborStorage!=-1")
    Integer sumOrgharborStorageAllocated(Organization organization, Long domainId);
}
