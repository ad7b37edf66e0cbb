/*
 * Contract for persisting a single audit log entry.
 */
package com.lannetra.server.service;

import com.lannetra.server.entity.AuditLog;

public interface AuditLogService {

    void save(AuditLog auditLog);

}
