/*
 * Persists operation log entries through OperationLogRepository in a transaction of their own.
 */
package com.lannetra.server.service;

import com.lannetra.server.dao.OperationLogRepository;
import com.lannetra.server.entity.OperationLog;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OperationLogService {

    @Autowired
    private OperationLogRepository operationLogRepository;

    /**
     * REQUIRES_NEW suspends any caller transaction and commits the log separately, so a later
     * rollback in the caller leaves the entry saved.
     */
    @Transactional(propagation= Propagation.REQUIRES_NEW, noRollbackFor= Exception.class)
    public void save(OperationLog operationLog) {
        operationLogRepository.save(operationLog);

    }

}
