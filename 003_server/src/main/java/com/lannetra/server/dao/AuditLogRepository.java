package com.lannetra.server.dao;

import com.lannetra.server.entity.AuditLog;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.CrudRepository;

/**
 * Audit log ids are strings, unlike the Long keys of the other repositories.
 */
public interface AuditLogRepository extends CrudRepository<AuditLog, String>, JpaSpecificationExecutor<AuditLog> {
}
