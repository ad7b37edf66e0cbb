/*
 * Fetches a GitLab project's setting by project id and delete flag; several matches raise an
 * exception.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.GitlabProjectSettingEntity;

public interface GitlabProjectSettingRepository extends BaseRepository<GitlabProjectSettingEntity, String> {

    GitlabProjectSettingEntity findByProjectIdAndDelFlag(String projectId, Integer delFlag);
}
