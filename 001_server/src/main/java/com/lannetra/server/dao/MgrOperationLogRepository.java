/*
 * JPA repository for admin operation log rows, with specification-based filtering and nothing
 * beyond the inherited methods.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.MgrOperationLog;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface MgrOperationLogRepository extends BaseRepository<MgrOperationLog, Long>, JpaSpecificationExecutor<MgrOperationLog> {
}
