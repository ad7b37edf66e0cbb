/*
 * Persists audit log entries keyed by String ids, with specification queries for filtering, and
 * declares no methods of its own.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.AuditLog;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface AuditLogRepository extends BaseRepository<AuditLog, String>, JpaSpecificationExecutor<AuditLog> {
}
