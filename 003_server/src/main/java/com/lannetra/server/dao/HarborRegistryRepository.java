/*
 * Reads registry rows of one domain or the domainless template rows; findByDomainId has no delete
 * filter.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.HarborRegistry;

import java.util.List;

public interface HarborRegistryRepository extends BaseRepository<HarborRegistry, Long> {

    List<HarborRegistry> findByDomainId(Long domainId);

    /**
     * Template rows: those without a domain.
     */
    List<HarborRegistry> findByDeletedAndDomainIdNull(Integer deleted);
}
