/*
 * Repository for OperationLog rows; filtering and paging go through JPA Specifications.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.OperationLog;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface OperationLogRepository extends BaseRepository<OperationLog, Long>, JpaSpecificationExecutor<OperationLog> {
}
