/*
 * Reads and removes the label links of a GitLab project, filtered by project id, link type and
 * delete flag.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.GitlabProjectEntity;
import com.lannetra.server.entity.GitlabProjectLabelEntity;

import java.util.List;

public interface GitlabProjectLabelEntityRepository extends BaseRepository<GitlabProjectLabelEntity, String> {

    Integer countByProjectIdAndLabelLabelCodeAndTypeAndDelFlag(String projectId, String labelCode, Integer type, Integer delFlag);

    List<GitlabProjectLabelEntity> findByProjectIdAndDelFlag(String projectId, Integer delFlag);

    List<GitlabProjectLabelEntity> findByProjectIdAndTypeAndDelFlag(String projectId, Integer type, Integer delFlag);

    /**
     * Derived delete: it loads the matching links and removes each one, so it needs a running
     * transaction.
     */
    void removeByProject(GitlabProjectEntity project);
}
