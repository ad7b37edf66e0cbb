/*
 * Repository for organizations: lookups and counts on the deleted flag, the recharge and free
 * flags, guid and name, plus a row query pairing organizations with their departments.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Organization;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface OrganizationRepository extends BaseRepository<Organization, Long>, JpaSpecificationExecutor<Organization> {

    List<Organization> findByDeleted(Integer deleted);

    List<Organization> findByIdIn(List<Long> ids);

    List<Organization> findByIsRecharges(Integer isRecharges);

    /**
     * Returns the first match or null; with no order given, which row wins among duplicate guids
     * is not fixed.
     */
    Organization findTopByGuid(String guid);

    Organization findTopByNameAndDeleted(String name, Integer deleted);

    Integer countByDeleted(Integer deleted);

    /**
     * Counts organizations whose free flag and deleted flag both match the arguments.
     */
    Integer countByFreeAndDeleted(Integer free, Integer deleted);

    /**
     * Rows [org id, org name, department id, department name] of the live departments of the
     * live organizations' level 1 configs.
     */
    @Query("select d.orgConfig.organization.id, d.orgConfig.organization.name, d.id, d.name from OrgConfigDepartment d"
            + " where d.deleted = 0 and d.orgConfig.level = 1 and d.orgConfig.organization.deleted = 0")
    List<Object[]> findOrgMessage();
}
