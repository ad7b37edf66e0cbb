/*
 * Declares two lookups that each return a GitlabUserEntity, one keyed by a Long id.
 */
package com.lannetra.server.service;

import com.lannetra.server.entity.GitlabUserEntity;

public interface GitlabUserService {
    GitlabUserEntity getByGitlabUserId(Long uid);

    GitlabUserEntity getCurrentUser();
}
