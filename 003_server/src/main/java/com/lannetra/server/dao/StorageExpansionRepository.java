/*
 * Repository for storage expansion entities, adding JPA Specification queries to the shared base
 * repository methods.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.StorageExpansion;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface StorageExpansionRepository extends BaseRepository<StorageExpansion, Long>, JpaSpecificationExecutor<StorageExpansion> {

}
