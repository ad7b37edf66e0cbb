/*
 * Repository for portal configuration entries grouped under parentId, found by key, remark or
 * parent, with an optional status filter and ordering.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.PortalConfig;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface PortalConfigRepository extends BaseRepository<PortalConfig, Long>, JpaSpecificationExecutor<PortalConfig> {

    PortalConfig findByPortalKey(String portalKey);

    PortalConfig findTopByRemark(String remark);

    List<PortalConfig> findByParentId(Long parentId);

    List<PortalConfig> findByParentIdAndStatus(Long parentId, Integer status);

    /**
     * Sorted ascending by orders.
     */
    List<PortalConfig> findByParentIdAndStatusOrderByOrders(Long parentId, Integer status);

    /**
     * Returns the children of the parent together with any entry that has the key.
     */
    List<PortalConfig> findByParentIdOrPortalKey(Long parentId, String portalKey);

    /**
     * Adds a delete-by-id overload that only calls deleteById.
     */
    default void delete(Long id) {
        deleteById(id);
    }
}
