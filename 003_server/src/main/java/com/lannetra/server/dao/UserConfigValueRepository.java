/*
 * Per-user configuration values, listed by user id or found as the single row matching a user and
 * one value.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.User;
import com.lannetra.server.entity.UserConfigValue;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface UserConfigValueRepository extends BaseRepository<UserConfigValue, Long> {
    List<UserConfigValue> findByUserId(Long id);

    /**
     * 通过用户对象和用户flag值查对象
     *
     * @param user
     * @param configValue
     * @return
     */
    UserConfigValue findByUserAndConfigValue(User user, String configValue);
}
