/*
 * Stores job parameter sets per user and department: name checks, lookups by id and a bulk soft
 * delete.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.JobParams;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface JobParamsRepository extends BaseRepository<JobParams, Long>, JpaSpecificationExecutor<JobParams> {

    /**
     * A name is unique per user and department within a deleted state; the IdNot variant below
     * skips the row being edited.
     */
    Integer countByNameAndUserAndDepartmentAndDeleted(String name, User user, OrgConfigDepartment department, Integer deleted);

    Integer countByNameAndUserAndDepartmentAndDeletedAndIdNot(String name, User user, OrgConfigDepartment department, Integer deleted, Long id);

    /**
     * Ids not found, or not in the given state, are simply missing from the list.
     */
    List<JobParams> findByIdInAndDeleted(List<Long> ids, Integer deleted);

    /**
     * Bulk soft delete straight in the database; needs a running transaction.
     */
    @Modifying
    @Query("update JobParams set deleted = 1 where id in :ids")
    void removeByIds(@Param("ids") List<Long> ids);
}
