package com.lannetra.server.dao;

import com.lannetra.server.entity.ProjectInvitationUsageEntity;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface ProjectInvitationUsageRepository extends CrudRepository<ProjectInvitationUsageEntity, String> {
    
    /**
     * Newest usage first; only rows with the given delFlag are returned.
     */
    List<ProjectInvitationUsageEntity> findByInvitationIdAndDelFlagOrderByUsedAtDesc(String invitationId, Integer delFlag);
}
