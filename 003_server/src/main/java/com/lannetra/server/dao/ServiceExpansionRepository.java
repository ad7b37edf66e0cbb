package com.lannetra.server.dao;

import com.lannetra.server.entity.ServiceExpansion;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Only the inherited CRUD and Specification methods are used for ServiceExpansion.
 */
public interface ServiceExpansionRepository extends JpaRepository<ServiceExpansion, Long>, JpaSpecificationExecutor<ServiceExpansion> {
}
