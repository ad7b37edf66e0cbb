/*
 * Jwt rows get only the shared base repository's id-based calls.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Jwt;

public interface JwtRepository extends BaseRepository<Jwt, Long> {
}
