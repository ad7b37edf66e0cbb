package com.lannetra.server.dao;

import com.lannetra.server.entity.MLabNotebook;
import com.lannetra.server.entity.MLabProject;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * The queries are written out because mLabProject cannot be named in a derived query.
 */
public interface MLabNotebookRepository extends BaseRepository<MLabNotebook, Long>, JpaSpecificationExecutor<MLabNotebook> {

    @Query("select count(n) from MLabNotebook n where n.mLabProject=?1 and n.deleted=?2")
    Integer countByMLabProjectAndDeleted(MLabProject mLabProject, Integer deleted);

    /**
     * The most recently created notebook of the project (the later one of equal times).
     */
    @Query("from MLabNotebook n where n.id = (select max(x.id) from MLabNotebook x where x.mLabProject=?1"
            + " and x.createdAt = (select max(y.createdAt) from MLabNotebook y where y.mLabProject=?1))")
    MLabNotebook findTopByMLabProjectOrderByCreatedAtDesc(MLabProject mLabProject);
}
