/*
 * Reads an organization's balance entries: it totals money for one status with a JPQL sum, lists
 * the entries, or fetches the single entry for a type and status.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Balance;
import com.lannetra.server.entity.Organization;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface BalancesRepository extends BaseRepository<Balance,Long>, JpaSpecificationExecutor<Balance> {
    /**
     * 根据组织，状态对金额匹配
     * @param org
     * @param status
     * @return
     */
    @Query("select sum(b.money) from Balance b where b.organization = ?1 and b.status = ?2")
    Double sumBalance(Organization org, Integer status);

    /**
     * Returns the rows themselves, whereas sumBalance returns null rather than zero when no row
     * matches, because SQL SUM over no rows is null.
     */
    List<Balance> findByOrganizationAndStatus(Organization org, int status);

    /**
     * 根据组织、类型、状态查询
     * @param org
     * @param type
     * @param status
     * @return
     */
    Balance findByOrganizationAndTypeAndStatus(Organization org, int type, int status);
}
