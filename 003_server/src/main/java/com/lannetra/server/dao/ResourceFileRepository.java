/*
 * Lists the files of a resource that carry the given deleted flag, with the highest id first.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceFile;

import java.util.List;


public interface ResourceFileRepository extends BaseRepository<ResourceFile, Long> {
    public List<ResourceFile> findByResourceAndDeletedOrderByIdDesc(Resource resource, Integer deleted);
}
