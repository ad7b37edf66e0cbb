/*
 * Looks up project invitations by code and expires them in bulk, with specification queries
 * available for filtering.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.ProjectInvitationEntity;

import java.util.Date;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProjectInvitationRepository
        extends BaseRepository<ProjectInvitationEntity, String>, JpaSpecificationExecutor<ProjectInvitationEntity> {
    
    /**
     * Returns the first invitation matching code, status and delFlag, or null when none matches.
     */
    ProjectInvitationEntity findFirstByInvitationCodeAndStatusAndDelFlag(String invitationCode, Integer status, Integer delFlag);
    
    /**
     * Sets status 2 on every live invitation whose expiresAt is before now, including ones already
     * at status 2, and returns the number of updated rows. It needs a caller transaction and does
     * not refresh loaded entities.
     */
    @Modifying
    @Query("update ProjectInvitationEntity set status = 2 where expiresAt < :now and delFlag = 1")
    Integer batchExpire(@Param("now") Date now);
}
