/*
 * Links departments to permissions and finds the single link for one department and permission
 * pair.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.DepPermission;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Permission;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface DepPermissionRepository extends BaseRepository<DepPermission,Long>, JpaSpecificationExecutor<DepPermission> {

    /**
     * Returns null when the department has no row for that permission; a duplicate pair makes this
     * single-result query throw.
     */
    DepPermission findByDepartmentAndPermission(OrgConfigDepartment department, Permission permission);
}
