/*
 * Runs one page of a discussion query whose selected columns come from the caller: the
 * Specification builds the predicate, the pageable supplies only offset and size, and a count
 * query with the same Specification gives the total when paging needs it.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.ProjectDiscussEntity;

import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.support.PageableExecutionUtils;

/**
 * The specification picks the columns (multiselect) and the order; each result row is built with
 * the constructor of the result class that takes those columns. The total is counted with the
 * same predicate.
 */
public class ProjectDiscussRepositoryImpl implements ProjectDiscussRepositoryCustom {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public <T> Page<T> findAll(Specification<ProjectDiscussEntity> spec, Pageable pageable, Class<T> clazz) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<T> query = cb.createQuery(clazz);
        Root<ProjectDiscussEntity> root = query.from(ProjectDiscussEntity.class);
        Predicate predicate = spec.toPredicate(root, query, cb);
        if (predicate != null) {
            query.where(predicate);
        }
        TypedQuery<T> typedQuery = entityManager.createQuery(query);
        typedQuery.setFirstResult((int) pageable.getOffset());
        typedQuery.setMaxResults(pageable.getPageSize());
        List<T> content = typedQuery.getResultList();
        // The count runs only when the total can't be read off the content: page 0 of size 20
        // holding 7 rows gives 7, and offset 40 holding 5 rows gives 45, with no query.
        return PageableExecutionUtils.getPage(content, pageable, () -> {
            CriteriaQuery<Long> countQuery = cb.createQuery(Long.class);
            Root<ProjectDiscussEntity> countRoot = countQuery.from(ProjectDiscussEntity.class);
            // The Specification is called a second time on a fresh root, so it must build its
            // predicate anew on each call.
            Predicate countPredicate = spec.toPredicate(countRoot, countQuery, cb);
            // Runs after the Specification, so the count replaces any select and any order it set
            // on this query.
            countQuery.select(cb.count(countRoot)).orderBy(Collections.emptyList());
            if (countPredicate != null) {
                countQuery.where(countPredicate);
            }
            return entityManager.createQuery(countQuery).getSingleResult();
        });
    }
}
