/*
 * Spring Data repository for K8sEvent rows with Long ids, filterable through JPA Specifications.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.K8sEvent;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface K8sEventRepository extends BaseRepository<K8sEvent, Long>, JpaSpecificationExecutor<K8sEvent> {
}
