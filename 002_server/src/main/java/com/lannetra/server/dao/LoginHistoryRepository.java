/*
 * Stores login records and finds a user's newest one by highest id.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.LoginHistory;

public interface LoginHistoryRepository extends BaseRepository<LoginHistory, Long> {

    LoginHistory findTopByUserIdOrderByIdDesc(Long userId);
}
