package com.lannetra.server.dao;

import com.lannetra.server.entity.DomainConfigKey;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Config keys filtered by their deleted flag.
 */
public interface DomainConfigKeyRepository extends JpaRepository<DomainConfigKey, Long>, JpaSpecificationExecutor<DomainConfigKey> {
    /**
     * Pass 0 to list only keys not deleted.
     */
    List<DomainConfigKey> findByDeleted(int deleted);
}
