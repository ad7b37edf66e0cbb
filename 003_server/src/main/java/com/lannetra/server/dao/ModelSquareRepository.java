/*
 * Repository for model square services, keyed by String ids.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.ModelSquareServiceEntity;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ModelSquareRepository extends BaseRepository<ModelSquareServiceEntity, String>, JpaSpecificationExecutor<ModelSquareServiceEntity> {

    /**
     * Both lookups return the first match or null, with no order given.
     */
    ModelSquareServiceEntity getFirstByGitlabProjectIdAndStatusAndDelFlag(String gitlabProjectId, Integer status, Integer delFlag);

    ModelSquareServiceEntity getFirstByRouteAndDelFlag(String route, Integer delFlag);
}
