package com.lannetra.server.dao;

import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceFile;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ResourceFileRepository extends JpaRepository<ResourceFile, Long> {
    /**
     * Results come highest id first, filtered by the given deleted flag.
     */
    public List<ResourceFile> findByResourceAndDeletedOrderByIdDesc(Resource resource, Integer deleted);
}
