/*
 * Links Harbor projects to departments: lookups from either side and removal of every link of a
 * project.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.HarborProjectDept;
import com.lannetra.server.entity.OrgConfigDepartment;

import java.util.List;

public interface HarborProjectDeptRepository extends BaseRepository<HarborProjectDept, Long> {

    List<HarborProjectDept> findByDepartmentId(Long departmentId);

    List<HarborProjectDept> findByProjectId(Long projectId);

    HarborProjectDept findByDepartmentIdAndProjectId(Long departmentId, Long projectId);

    /**
     * Top picks the first link when several match.
     */
    HarborProjectDept findTopByProjectIdAndDepartment(Long projectId, OrgConfigDepartment department);

    /**
     * Derived delete; needs a running transaction.
     */
    void removeByProjectId(Long projectId);
}
