/*
 * Spring Data JPA queries over GPU card rows, each reached through the card's K8sEngine and that
 * engine's Domain, with the deleted column acting as a soft-delete flag (0 means live in the
 * custom query).
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.K8sEngine;
import com.lannetra.server.entity.K8sEngineGpu;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface K8sEngineGpuRepository extends BaseRepository<K8sEngineGpu, Long>, JpaSpecificationExecutor<K8sEngineGpu> {

    /**
     * The GPU types of the live cards on the domain's hosts.
     */
    @Query("select distinct g.gpuType from K8sEngineGpu g where g.k8sEngine.domain=?1 and g.deleted=0")
    List<String> findDistinctGpuType(Domain domain);

    /**
     * The "Top" prefix yields one matching row or null, so callers get any single live card of
     * that type in the domain, not the full list.
     */
    K8sEngineGpu findTopByGpuTypeAndK8sEngineDomainAndDeleted(String gpuType, Domain domain, Integer deleted);

    /**
     * Unlike the other finders, this one ignores the deleted flag, so it can also return a
     * soft-deleted card with that UUID.
     */
    K8sEngineGpu findTopByGpuUUIDAndK8sEngineDomain(String gpuUUID, Domain domain);

    List<K8sEngineGpu> findByK8sEngineDomainAndDeleted(Domain domain, Integer deleted);

    void deleteByK8sEngine(K8sEngine k8sEngine);
}
