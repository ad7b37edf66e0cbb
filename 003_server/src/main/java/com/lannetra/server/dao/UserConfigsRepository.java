/*
 * User configuration rows filtered on one column each (login flag, type, status, remark or name),
 * each returning every matching row.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.UserConfigs;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface UserConfigsRepository extends BaseRepository<UserConfigs,Long> {

    List<UserConfigs> findByIsLogin(int islogin);

    List<UserConfigs> findByType(int type);

    List<UserConfigs> findByStatus(int status);

    List<UserConfigs> findByRemark(String remark);

    List<UserConfigs> findByName(String name);
}
