/*
 * Maps platform users to GitLab users inside a domain, looked up from either id together with a
 * delete flag.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.GitlabUserEntity;

public interface GitlabUserRepository extends BaseRepository<GitlabUserEntity, String> {

    GitlabUserEntity findByGitlabUserIdAndDomainIdAndDelFlag(Long gitlabUserId, Long domainId, Integer delFlag);

    GitlabUserEntity findByUserIdAndDomainIdAndDelFlag(Long userId, Long domainId, Integer delFlag);
}
