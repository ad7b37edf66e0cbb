/*
 * Resolves the links between resources and storages, either the one link for a resource/storage
 * pair or the live resources attached to a storage. Only resources that are not deleted are
 * considered. Listing and counting use the same status set (-9,-6,1,2,4,5,6), so countByStorage
 * equals the size of findByStorage.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceStorage;
import com.lannetra.server.entity.Storage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface ResourceStorageRepository extends BaseRepository<ResourceStorage, Long>, JpaSpecificationExecutor<ResourceStorage> {
    /**
     * The explicit query replaces name-based parsing, so the Top prefix adds no limit; more than
     * one matching link raises an exception.
     */
    @Query("from ResourceStorage s where s.resource=?1 and s.storage=?2 and s.resource.deleted=0")
    ResourceStorage findTopByResourceAndStorage(Resource resource, Storage storage);

    @Query("select s.resource from ResourceStorage s where s.storage=?1 and s.resource.deleted=0 and s.resource.status in (-9,-6,1,2,4,5,6)")
    List<Resource> findByStorage(Storage storage);

    /**
     * Narrows findByStorage to resources whose status is exactly 5.
     */
    @Query("select s.resource from ResourceStorage s where s.storage=?1 and s.resource.deleted=0 and s.resource.status=5")
    List<Resource> findBUpdateStorage(Storage storage);

    @Query("select count(s.resource) from ResourceStorage s where s.storage=?1 and s.resource.deleted=0 and s.resource.status in (-9,-6,1,2,4,5,6)")
    Integer countByStorage(Storage storage);
}
