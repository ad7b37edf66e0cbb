/*
 * Repository for per-domain organization quotas, found by organization together with a domain, a
 * domain id or a status.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;

import java.util.List;

public interface OrganizationQuotasRepository extends BaseRepository<OrganizationQuotas, Long> {

    OrganizationQuotas findByOrganizationAndDomain(Organization organization, Domain domain);

    /**
     * DomainId walks the domain relation to its id, so a bare id is enough.
     */
    OrganizationQuotas findByOrganizationAndDomainId(Organization organization, Long domainId);

    /**
     * Ignores the deleted flag; the next method adds it.
     */
    List<OrganizationQuotas> findByOrganizationAndStatus(Organization organization, Integer status);

    List<OrganizationQuotas> findByOrganizationAndStatusAndDeleted(Organization organization, Integer status, Integer deleted);
}
