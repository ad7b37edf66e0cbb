package com.lannetra.server.dao;

import com.lannetra.server.entity.StorageExpansion;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.CrudRepository;

/**
 * Adds the CRUD and specification query methods for StorageExpansion rows keyed by a Long id.
 */
public interface StorageExpansionRepository extends CrudRepository<StorageExpansion, Long>, JpaSpecificationExecutor<StorageExpansion> {

}
