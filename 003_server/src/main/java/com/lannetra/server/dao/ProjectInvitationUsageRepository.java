/*
 * Lists the usage records of one invitation, filtered by delFlag, with the newest usedAt first.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.ProjectInvitationUsageEntity;

import java.util.List;


public interface ProjectInvitationUsageRepository extends BaseRepository<ProjectInvitationUsageEntity, String> {
    
    List<ProjectInvitationUsageEntity> findByInvitationIdAndDelFlagOrderByUsedAtDesc(String invitationId, Integer delFlag);
}
