/*
 * Reads one domain's value for a named configuration key, returning null when that domain has no
 * value for the key.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.DomainConfigValue;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DomainConfigValueRepository extends BaseRepository<DomainConfigValue, Long>, JpaRepository<DomainConfigValue, Long> {
    DomainConfigValue findByKeyNameAndDomainId(String keyName,Long id);
}
