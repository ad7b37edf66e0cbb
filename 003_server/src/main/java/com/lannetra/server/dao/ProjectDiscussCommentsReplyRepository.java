/*
 * Reads and soft-deletes replies to discussion comments, where delFlag 1 marks a live reply and 0
 * a removed one.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.ProjectDiscussCommentsReplyEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProjectDiscussCommentsReplyRepository extends BaseRepository<ProjectDiscussCommentsReplyEntity, String> {
    
    /**
     * The fetch join loads each reply's user in the same query, and replies come back oldest
     * first.
     */
    @Query("SELECT pr FROM ProjectDiscussCommentsReplyEntity pr LEFT JOIN FETCH pr.user WHERE pr.commentsId = :commentsId AND pr.delFlag = 1 ORDER BY pr.createTime ASC")
    List<ProjectDiscussCommentsReplyEntity> findByCommentsIdWithUser(@Param("commentsId") String commentsId);
    
    /**
     * This bulk update skips the persistence context, so reply entities already loaded keep their
     * old delFlag, and the caller must run it inside a transaction.
     */
    @Modifying
    @Query("update ProjectDiscussCommentsReplyEntity set delFlag = 0 where commentsId = :commentsId")
    void removeByCommentsId(@Param("commentsId") String commentsId);
}
