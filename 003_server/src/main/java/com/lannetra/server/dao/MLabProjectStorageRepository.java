/*
 * Looks up the link row between an MLab project and a storage.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.MLabProjectStorage;
import com.lannetra.server.entity.Storage;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface MLabProjectStorageRepository extends BaseRepository<MLabProjectStorage, Long>, JpaSpecificationExecutor<MLabProjectStorage> {

    /**
     * Returns null when no link exists; if more than one row matches the pair, Spring Data throws
     * instead of picking one.
     */
    @Query("from MLabProjectStorage s where s.mLabProject=?1 and s.storage=?2")
    MLabProjectStorage findByMLabProjectAndStorage(MLabProject mLabProject, Storage storage);
}
