package com.lannetra.server.dao;

import com.lannetra.server.entity.JobStorage;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.Storage;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

/**
 * Links between job versions and storages; a version binds its storages while it waits (0, -9)
 * or trains (1).
 */
public interface JobStorageRepository extends BaseRepository<JobStorage, Long> {

    /**
     * One entry per link, so a version linked twice to the storage is listed twice.
     */
    @Query("select s.jobVersion from JobStorage s where s.storage=?1 and s.jobVersion.deleted=0 and s.jobVersion.status in (-9,0,1)")
    List<JobVersion> findByStorage(Storage storage);

    /**
     * Counts links, not distinct versions.
     */
    @Query("select count(s.jobVersion) from JobStorage s where s.storage=?1 and s.jobVersion.deleted=0 and s.jobVersion.status in (-9,0,1)")
    Integer countByStorage(Storage storage);
}
