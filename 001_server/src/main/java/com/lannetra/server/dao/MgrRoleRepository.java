/*
 * JPA repository for admin roles, with name lookups for uniqueness checks.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.MgrRole;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface MgrRoleRepository extends BaseRepository<MgrRole, Long>, JpaSpecificationExecutor<MgrRole> {

    MgrRole findByName(String name);

    /**
     * Finds another role with this name, excluding the role whose id is given, for rename checks
     * on edit.
     */
    MgrRole findByNameAndIdNot(String name, Long id);

    default void delete(Long id) {
        deleteById(id);
    }
}
