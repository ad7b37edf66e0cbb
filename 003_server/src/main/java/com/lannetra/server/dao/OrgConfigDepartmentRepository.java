/*
 * Repository for departments under an org config, looked up by config id, by name or by level,
 * each together with the deleted flag.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface OrgConfigDepartmentRepository extends BaseRepository<OrgConfigDepartment, Long>, JpaSpecificationExecutor<OrgConfigDepartment> {

    List<OrgConfigDepartment> findByOrgConfigIdAndDeleted(Long orgConfigId, Integer deleted);

    OrgConfigDepartment findTopByNameAndOrgConfigAndDeleted(String name, OrgConfig orgConfig, Integer deleted);

    /**
     * Level is read through the orgConfig relation, so this counts departments whose config has
     * that level.
     */
    Integer countByOrgConfigLevelAndDeleted(Integer level, Integer deleted);

    /**
     * Returns only ids, so no department entities are loaded.
     */
    @Query("select d.id from OrgConfigDepartment d where d.orgConfig=?1 and d.deleted=?2")
    List<Long> findIdsByOrgConfigAndDeleted(OrgConfig orgConfig, Integer deleted);
}
