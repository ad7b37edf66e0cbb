/*
 * Exposes ServiceExpansion only through the inherited CRUD and Specification methods; it declares
 * no queries of its own.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.ServiceExpansion;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ServiceExpansionRepository extends BaseRepository<ServiceExpansion, Long>, JpaSpecificationExecutor<ServiceExpansion> {
}
