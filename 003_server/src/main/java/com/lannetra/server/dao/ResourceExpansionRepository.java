/*
 * Looks up expansion records of a resource by status, with newest-first ordering for the latest
 * entry.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.ResourceExpansion;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ResourceExpansionRepository extends BaseRepository<ResourceExpansion, Long>, JpaSpecificationExecutor<ResourceExpansion> {
    List<ResourceExpansion> findByResourceId(Long resourceId);
    List<ResourceExpansion> findByResourceIdAndStatusOrderByCreatedAtDesc(Long resourceId,Integer status);
    List<ResourceExpansion> findByResourceIdAndStatus(Long resourceId,Integer status);
    /**
     * Returns the expansion with the highest id for the resource, or null when it has none.
     */
    ResourceExpansion findTopByResourceIdOrderByIdDesc(Long resourceId);
    /**
     * Returns the newest expansion by createdAt with the given status, or null when none has it.
     */
    ResourceExpansion findTopByResourceIdAndStatusOrderByCreatedAtDesc(Long resourceId,Integer status);
}
