/*
 * Spring Data repository for price packages, with finders and counts derived from method names and
 * dynamic criteria queries from the specification executor. One JPQL query returns only the ids of
 * packages whose GPU price has a given charge item in a domain.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.PricePackage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface PricePackageRepository extends BaseRepository<PricePackage, Long>, JpaSpecificationExecutor<PricePackage> {
    List<PricePackage> findByTypeAndStatusAndDeleted(Integer type, Integer status, Integer deleted);
    PricePackage findByIdAndStatusAndDeleted(Long id, Integer status, Integer deleted);
    /**
     * Navigating p.gpu is an implicit inner join, so packages with no gpu price never appear in
     * the result.
     */
    @Query("select p.id from PricePackage p where p.gpu.chargeItem=?1 and p.domain=?2")
    List<Long> findIdsByGpuChargeItemAndDomain(String chargeItem, Domain domain);
    List<PricePackage> findByStatus(Integer status);
    List<PricePackage> findByName(String name);
    Long countByNameAndTypeAndDeletedAndDomain(String name, Integer type, Integer deleted, Domain domain);
    Long countByGpu(Price gpu);
    /**
     * Packages whose orders value is null are excluded, and the rest are sorted by ascending
     * orders.
     */
    List<PricePackage> findByDomainAndOrdersIsNotNullOrderByOrdersAsc(Domain domain);

    Integer countByIdAndType(Long packageId, Integer type);

    List<PricePackage> findByTypeAndStatusAndDeletedAndIsAllOrg(Integer packageType, Integer status, Integer deleted, Boolean allOrg);
}
