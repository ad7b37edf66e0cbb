/*
 * Repository for image import records, with specification queries and a lookup of the newest
 * record for one image, project and registry.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.ImagePullHistory;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ImagePullHistoryRepository extends BaseRepository<ImagePullHistory, Long>, JpaSpecificationExecutor<ImagePullHistory> {

    /**
     * Newest matching record chosen by highest id; null when none matches.
     */
    ImagePullHistory findTopByImageAndProjectAndRegistryIdOrderByIdDesc(String image, String project, Long registryId);
}
