/*
 * Declares a paged specification query that maps its results to a caller-chosen type T, which
 * ProjectDiscussRepository inherits.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.ProjectDiscussEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

public interface ProjectDiscussRepositoryCustom {
    
    <T> Page<T> findAll(Specification<ProjectDiscussEntity> spec, Pageable pageable, Class<T> clazz);
}
