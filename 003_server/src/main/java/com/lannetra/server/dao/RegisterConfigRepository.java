/*
 * Repository for registration configuration with CRUD and specification queries only.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.RegisterConfig;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface RegisterConfigRepository extends BaseRepository<RegisterConfig, Long>, JpaSpecificationExecutor<RegisterConfig> {
}
