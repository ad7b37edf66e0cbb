/*
 * System configuration entries looked up and counted by config name. The count excluding one id
 * lets a rename skip the entry being edited.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.SystemConfig;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface SystemConfigRepository extends BaseRepository<SystemConfig, Long>, JpaSpecificationExecutor<SystemConfig> {

    SystemConfig findByConfigName(String configName);

    Integer countByConfigNameAndIdNot(String configName, Long id);

    /**
     * 通过系统配置名统计配置项数量
     * @param configName
     * @return
     */
    Integer countByConfigName(String configName);

    /**
     * Deletes by primary key by delegating to deleteById.
     */
    default void delete(Long id) {
        deleteById(id);
    }
}
