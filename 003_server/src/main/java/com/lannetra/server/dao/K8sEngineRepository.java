/*
 * Reads cluster host rows per domain and sums their GPU cards, overall, by GPU type and by share
 * mode. Sums written without coalesce give null, not 0, when no host matches.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.K8sEngine;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository for the cluster hosts. share: 0 exclusive GPU, 1 shared, 2 vGPU, 3 MIG; shared and
 * vGPU cards count once per cut.
 */
public interface K8sEngineRepository extends BaseRepository<K8sEngine, Long>, JpaSpecificationExecutor<K8sEngine> {

    List<K8sEngine> findByDomain(Domain domain);

    List<K8sEngine> findByDomainAndStateNot(Domain domain, Integer state);

    /**
     * The type pattern is used as given, so the caller adds any % wildcards.
     */
    List<K8sEngine> findByDomainAndTypeLike(Domain domain, String type);

    @Query("from K8sEngine e where e.domain=?1 and (e.type like ?2 or e.type like ?3)")
    List<K8sEngine> findByDomainAndTypeLikeOrTypeLike(Domain domain, String type, String otherType);

    K8sEngine findByNodeAndDomain(String node, Domain domain);

    /**
     * Searches every domain; Top keeps the first match when hosts share an address.
     */
    K8sEngine findTopByIntranetIp(String intranetIp);

    /**
     * Hosts of all live domains.
     */
    @Query("select count(e.id) from K8sEngine e where e.domain.deleted = 0")
    Integer countAllDomain();

    @Query("select sum(e.gpu) from K8sEngine e where e.domain.deleted = 0")
    Integer sumGpuByAllDomain();

    /**
     * Cards of all hosts in the domain, whatever their share mode.
     */
    @Query("select sum(e.gpu) from K8sEngine e where e.domain=?1")
    Integer sumGpu(Domain domain);

    /**
     * [gpu type, number of cards] of the domain's GPU hosts.
     */
    @Query("select e.gpuType, sum(e.gpu) from K8sEngine e where e.domain=?1 and e.gpu > 0 group by e.gpuType")
    List<Object[]> sumGpuGroupByGpuType(Domain domain);

    @Query("select sum(e.gpu) from K8sEngine e where e.domain=?1 and e.share=?2")
    Integer sumGpuByShare(Domain domain, Integer share);

    @Query("select e.gpuType, sum(e.gpu) from K8sEngine e where e.domain=?1 and e.share=?2 and e.gpu > 0 group by e.gpuType")
    List<Object[]> sumGpuByShareGroupByGpuType(Domain domain, Integer share);

    /**
     * Example: hosts with 2 and 3 cards, each cut 4 ways, give 8 + 12 = 20.
     */
    @Query("select sum(e.gpu * e.numberOfCuts) from K8sEngine e where e.domain=?1 and e.share=?2")
    Integer sumVGpuByShare(Domain domain, Integer share);

    /**
     * Hosts without cards are left out, so a type with no cards gets no row.
     */
    @Query("select e.gpuType, sum(e.gpu * e.numberOfCuts) from K8sEngine e where e.domain=?1 and e.share=?2 and e.gpu > 0 group by e.gpuType")
    List<Object[]> sumVGpuByShareGroupByGpuType(Domain domain, Integer share);

    Long countByGpuTypeAndDomain(String gpuType, Domain domain);
}
