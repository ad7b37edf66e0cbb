/*
 * Repository for permissions, read by state, by type or by pattern, or as bare permission strings
 * for a set of types.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Permission;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface PermissionRepository extends BaseRepository<Permission, Long> {

    List<Permission> findByState(Integer state);

    List<Permission> findByType(Integer type);

    /**
     * Like adds no wildcards of its own; the caller puts them into the argument, such as a
     * trailing %.
     */
    List<Permission> findByPermissionLike(String permission);

    /**
     * Every permission other than the given one (the admin wildcard).
     */
    @Query("from Permission p where p.permission <> ?1")
    List<Permission> findAllExceptAdmin(String adminPermission);

    /**
     * Returns only the permission strings, not the entities.
     */
    @Query("select p.permission from Permission p where p.type in ?1")
    List<String> findPermissionByTypeIn(Integer[] types);
}
