/*
 * Lists configuration keys filtered by the deleted flag, with specification queries available for
 * other filters.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.DomainConfigKey;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface DomainConfigKeyRepository extends BaseRepository<DomainConfigKey, Long>, JpaSpecificationExecutor<DomainConfigKey> {
    List<DomainConfigKey> findByDeleted(int deleted);
}
