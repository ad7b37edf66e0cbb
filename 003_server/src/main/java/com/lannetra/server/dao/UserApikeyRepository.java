/*
 * API keys with string ids, looked up per user id and domain id with a delete flag, as either the
 * first match or all matches.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.UserApikey;

import java.util.List;


public interface UserApikeyRepository extends BaseRepository<UserApikey, String> {
    UserApikey findFirstByUserIdAndDomainIdAndDelFlag(Long id, Long domainId, Integer delFlag);

    List<UserApikey> findByUserIdAndDomainIdAndDelFlag(Long id, Long domainId, Integer delFlag);
}
