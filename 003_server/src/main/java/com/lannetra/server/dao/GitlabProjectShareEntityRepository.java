/*
 * Lists the shares of a GitLab project by status and delete flag, or finds one share by
 * identifier.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.GitLibraryShareEntity;

import java.util.List;

public interface GitlabProjectShareEntityRepository extends BaseRepository<GitLibraryShareEntity, String> {

    List<GitLibraryShareEntity> findByProjectIdAndDelFlag(String projectId, Integer delFlag);

    List<GitLibraryShareEntity> findByProjectIdAndStatusAndDelFlag(String projectId, Integer status, Integer delFlag);

    /**
     * Top takes the first match, so duplicate shares give one row instead of an exception.
     */
    GitLibraryShareEntity findTopByProjectIdAndIdentifierAndStatusAndDelFlag(String projectId, String identifier, Integer status, Integer delFlag);
}
