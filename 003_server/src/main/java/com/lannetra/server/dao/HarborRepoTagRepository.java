/*
 * Tracks image tags by namespace or by repository and tag, and deletes them per repository or per
 * tag.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.HarborRepoTag;

public interface HarborRepoTagRepository extends BaseRepository<HarborRepoTag, Long> {

    HarborRepoTag findByNamespace(String namespace);

    /**
     * Top with OrderByIdDesc returns the newest row for the repository and tag pair.
     */
    HarborRepoTag findTopByRepositoryAndTagOrderByIdDesc(String repository, String tag);

    HarborRepoTag findTopByRepositoryAndTagAndStatusNotOrderByIdDesc(String repository, String tag, Integer status);

    void deleteByRepository(String repository);

    void deleteByRepositoryAndTag(String repository, String tag);
}
