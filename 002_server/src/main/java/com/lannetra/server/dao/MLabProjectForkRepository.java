/*
 * Finds fork records by the id of the project they were forked from.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.MLabProjectFork;

import java.util.List;

public interface MLabProjectForkRepository extends BaseRepository<MLabProjectFork, Long> {

    List<MLabProjectFork> findByOriginId(Long originId);
}
