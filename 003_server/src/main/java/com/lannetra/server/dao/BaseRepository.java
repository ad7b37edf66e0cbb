package com.lannetra.server.dao;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * The id-based calls the services make on every repository: findOne gives null when no row has
 * the id; save, delete and findAll also take a batch of entities or ids.
 */
@NoRepositoryBean
public interface BaseRepository<T, ID> extends JpaRepository<T, ID> {

    /**
     * Returns null instead of an Optional, so callers must check for null.
     */
    default T findOne(ID id) {
        return findById(id).orElse(null);
    }

    /**
     * Use the returned instances afterwards; they are the ones saveAll gave back.
     */
    default <S extends T> List<S> save(Iterable<S> entities) {
        return saveAll(entities);
    }

    default void delete(Iterable<? extends T> entities) {
        deleteAll(entities);
    }

    /**
     * Ids with no row are skipped, so the list can be shorter than ids.
     */
    default List<T> findAll(Iterable<ID> ids) {
        return findAllById(ids);
    }
}
