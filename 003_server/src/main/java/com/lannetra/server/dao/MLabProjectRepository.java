package com.lannetra.server.dao;

import com.lannetra.server.entity.MLabProject;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface MLabProjectRepository extends BaseRepository<MLabProject, Long>, JpaSpecificationExecutor<MLabProject> {

    /**
     * Null when the id is missing or its deleted flag differs from the given one.
     */
    MLabProject findByIdAndDeleted(Long id, Integer deleted);

    /**
     * Running projects with automatic reclaim on (autoReclaim minutes above 0) whose notebook page
     * has been probed.
     */
    @Query("from MLabProject p where p.deleted = 0 and p.status = 1 and p.autoReclaim > 0 and p.lastProbe is not null")
    List<MLabProject> findAllAutoReclaim();
}
