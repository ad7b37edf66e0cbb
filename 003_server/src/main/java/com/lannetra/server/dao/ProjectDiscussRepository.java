/*
 * Repository for project discussions that adds a typed paged query from
 * ProjectDiscussRepositoryCustom.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.ProjectDiscussEntity;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProjectDiscussRepository
        extends BaseRepository<ProjectDiscussEntity, String>, ProjectDiscussRepositoryCustom {
    
    /**
     * Returns null when no discussion with this id has delFlag 1.
     */
    @Query("SELECT pd FROM ProjectDiscussEntity pd LEFT JOIN FETCH pd.user WHERE pd.id = :id AND pd.delFlag = 1")
    ProjectDiscussEntity findOneWithUser(@Param("id") String id);
}
