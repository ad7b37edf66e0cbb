/*
 * Repository for recharge records, offering paged and counted specification queries, lookup by
 * trade number and money totals.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Recharge;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.Query;

public interface RechargeRepository extends BaseRepository<Recharge, Long> {
    Page<Recharge> findAll(Specification<Recharge> spec, Pageable pageable);

    Integer count(Specification<Recharge> spec);

    Recharge findByTradeNo(String tradeNo);

    /**
     * SQL SUM over zero rows gives NULL, so these sums return null rather than 0 when no recharge
     * matches.
     */
    @Query("select sum(r.money) from Recharge r where r.organization.id=?1")
    Double sumByOrgId(Long orgId);

    @Query("select sum(r.money) from Recharge r where r.organization.id=?1 and r.status=?2")
    Double sumByOrgIdAndStatus(Long orgId, Integer status);

    /**
     * Totals money over every recharge row, whatever its organization or status.
     */
    @Query("select sum(r.money) from Recharge r")
    Double sumMoney();
}
