/*
 * Manages the links that grant departments access to a storage, by storage id, department or both.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.StorageDept;

import java.util.List;


public interface StorageDeptRepository extends BaseRepository<StorageDept, Long> {
    /**
     * Spring runs this as a derived delete: it loads the matching StorageDept rows and removes
     * them one at a time.
     */
    void removeByStorageId(Long id);

    /**
     * Single result: null when no link exists, and an exception if the same storage and department
     * pair is stored twice.
     */
    StorageDept findByStorageIdAndDepartment(Long id, OrgConfigDepartment department);

    StorageDept findByStorageIdAndDepartmentId(Long id, Long orgDepartmentId);

    List<StorageDept> findByDepartmentId(Long orgDepartmentId);

    List<StorageDept> findByStorageId(Long id);

    Integer countByStorage(Storage storage);
}
