/*
 * Repository for Port rows; the removal is a derived delete and needs a transaction.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Port;

public interface PortRepository extends BaseRepository<Port, Long> {

    void removeByEntityIdAndTypeAndPort(Long entityId, Integer type, Integer port);
}
