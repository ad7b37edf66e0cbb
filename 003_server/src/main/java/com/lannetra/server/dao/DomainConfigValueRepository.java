package com.lannetra.server.dao;

import com.lannetra.server.entity.DomainConfigValue;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;

/**
 * Config values are looked up by key name within one domain.
 */
public interface DomainConfigValueRepository extends CrudRepository<DomainConfigValue, Long>, JpaRepository<DomainConfigValue, Long> {
    /**
     * Returns null when the domain has no value for that key.
     */
    DomainConfigValue findByKeyNameAndDomainId(String keyName,Long id);
}
