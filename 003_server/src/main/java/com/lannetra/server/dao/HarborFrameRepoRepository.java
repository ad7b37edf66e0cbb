/*
 * Reads frame repo rows of one domain or the domainless template rows; findByDomainId has no
 * delete filter.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.HarborFrameRepo;

import java.util.List;

public interface HarborFrameRepoRepository extends BaseRepository<HarborFrameRepo, Long> {

    List<HarborFrameRepo> findByDomainId(Long domainId);

    /**
     * Template rows: those without a domain.
     */
    List<HarborFrameRepo> findByDeletedAndDomainIdNull(Integer deleted);
}
