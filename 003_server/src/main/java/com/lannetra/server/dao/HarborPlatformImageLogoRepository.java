/*
 * Finds the logo row of an image repository within a domain, by Domain entity or by id, with or
 * without a delete filter.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.HarborPlatformImageLogo;

public interface HarborPlatformImageLogoRepository extends BaseRepository<HarborPlatformImageLogo, Long> {

    /**
     * Matches deleted rows as well.
     */
    HarborPlatformImageLogo findByRepositoryAndDomain(String repository, Domain domain);

    HarborPlatformImageLogo findByRepositoryAndDomainAndDeleted(String repository, Domain domain, Integer deleted);

    HarborPlatformImageLogo findByRepositoryAndDomainIdAndDeleted(String repository, Long domainId, Integer deleted);
}
