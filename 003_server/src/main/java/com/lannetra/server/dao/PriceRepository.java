/*
 * Spring Data repository for price rows, looked up by type, domain, charge item and a deleted flag
 * through derived queries, plus one JPQL projection.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Price;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface PriceRepository extends BaseRepository<Price, Long> {
    /**
     * This single-result derived query returns null when nothing matches and throws if more than
     * one row matches, while the findTop variants return the first match.
     */
    Price findByTypeAndDomainId(Integer type, Long domainId);
    List<Price> findByTypeAndDomainAndDeleted(Integer type, Domain domain, Integer deleted);
    List<Price> findByTypeNotAndDomainAndDeleted(Integer type, Domain domain, Integer deleted);
    List<Price> findByDomainAndDeleted(Domain domain, Integer deleted);
    Integer countByDomainAndChargeItemAndDeleted(Domain domain, String chargeItem, Integer delete);
    Price findTopByDomainAndTypeAndDeleted(Domain domain, Integer type, Integer deleted);
    Price findTopByTypeAndDomain(Integer type, Domain domain);
    List<Price> findByChargeItemAndDomainAndDeleted(String chargeItem, Domain domain, Integer deleted);
    Price findByDomainAndChargeItemAndDeleted(Domain domain, String chargeItem, int deleted);

    /**
     * Returns the charge item of each undeleted type-1 price in a domain with deleted 0 and status
     * 1, keeping duplicates.
     */
    @Query("select p.chargeItem from Price p where p.domain.deleted=0 and p.domain.status=1 and p.deleted=0 and p.type=1")
    List<Object> findallGpu();
}
