/*
 * Loads comments of a project discussion, either only the live ones (delFlag 1) with their users
 * fetched, or those with any chosen delFlag.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.ProjectDiscussCommentsEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProjectDiscussCommentsRepository extends BaseRepository<ProjectDiscussCommentsEntity, String> {
    
    /**
     * The fetch join brings each comment's user in the same SQL, and comments are ordered oldest
     * first.
     */
    @Query("SELECT pc FROM ProjectDiscussCommentsEntity pc LEFT JOIN FETCH pc.user WHERE pc.discussId = :discussId AND pc.delFlag = 1 ORDER BY pc.createTime ASC")
    List<ProjectDiscussCommentsEntity> findByDiscussIdWithUser(@Param("discussId") String discussId);
    
    /**
     * 根据 discussId 和 delFlag 查询讨论下的所有评论
     *
     * @param discussId 讨论ID
     * @param delFlag 删除标志
     * @return 评论列表
     */
    List<ProjectDiscussCommentsEntity> findByDiscussIdAndDelFlag(String discussId, Integer delFlag);
}
