/*
 * Lists the live services attached to a storage whose current deploy status is 0 to 5.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.ServiceStorage;
import com.lannetra.server.entity.Storage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface ServiceStorageRepository extends BaseRepository<ServiceStorage, Long>, JpaSpecificationExecutor<ServiceStorage> {
    /**
     * A row is produced for each link row, so a service linked twice to the same storage appears
     * twice.
     */
    @Query("select s.service from ServiceStorage s where s.storage=?1 and s.service.deleted=0 and s.service.current.status in (0,1,2,3,4,5)")
    List<Service> findByStorage(Storage storage);
}
