/*
 * Finds a resource's newest expansion record in a given status by taking the highest id, or
 * returns null.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceExpansion;


public interface ExpansionRepository extends BaseRepository<ResourceExpansion, Long> {
    ResourceExpansion findTopByResourceAndStatusOrderByIdDesc(Resource od, Integer expand);
}
