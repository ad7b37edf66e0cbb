/*
 * Repository for Model rows: single and batch lookup by id together with the deleted flag, a
 * per-department name count, and a per-domain count keyed on CurrentStatus.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Model;
import com.lannetra.server.entity.OrgConfigDepartment;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ModelRepository extends BaseRepository<Model, Long>, JpaSpecificationExecutor<Model> {

    Model findByIdAndDeleted(Long id, Integer deleted);

    List<Model> findByIdInAndDeleted(List<Long> ids, Integer deleted);

    /**
     * Counts same-named models within one department only, so the same name may appear in other
     * departments.
     */
    Integer countByNameAndDepartmentAndDeleted(String name, OrgConfigDepartment department, Integer deleted);

    Integer countByDomainAndDeletedAndCurrentStatus(Domain domain, Integer deleted, Integer status);
}
