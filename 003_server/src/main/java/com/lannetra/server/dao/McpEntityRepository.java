/*
 * Repository for McpEntity; the two counts check a name within one domain among rows with the
 * given delFlag, and the second leaves out the row with the given id.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.McpEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface McpEntityRepository extends BaseRepository<McpEntity, String>, JpaSpecificationExecutor<McpEntity> {

    List<McpEntity> findByMcpName(String mcpName);

    Integer countByNameAndDelFlagAndDomainId(String name, Integer delFlag, Long domainId);

    Integer countByNameAndDelFlagAndDomainIdAndIdNot(String name, Integer delFlag, Long domainId, String id);
}
