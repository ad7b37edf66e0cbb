/*
 * Holds quotas per user within a department and domain, fetched one at a time or as a department's
 * full list.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.DepUserQuotas;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.User;

import java.util.List;


public interface DepUserQuotasRepository extends BaseRepository<DepUserQuotas, Long> {

    /**
     * Returns null when the user has no quota row for that department and domain.
     */
    DepUserQuotas findByUserAndDepartmentAndDomain(User user, OrgConfigDepartment department, Domain domain);

    List<DepUserQuotas> findByDepartmentAndDomain(OrgConfigDepartment department, Domain domain);
}
