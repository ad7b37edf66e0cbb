/*
 * Spring service that persists audit log entities by handing each one to the repository's save. It
 * adds no checks or transformation of its own.
 */
package com.lannetra.server.service.impl;

import com.lannetra.server.dao.AuditLogRepository;
import com.lannetra.server.entity.AuditLog;
import com.lannetra.server.service.AuditLogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuditLogServiceImpl implements AuditLogService {

    @Autowired
    private AuditLogRepository auditLogRepository;

    @Override
    public void save(AuditLog auditLog) {
        auditLogRepository.save(auditLog);
    }
}
