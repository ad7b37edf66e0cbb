/*
 * JPA repository for admin menus, organised as a tree through parentMenu. Finders return roots
 * (null parent) or the children of one parent.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.MgrMenu;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface MgrMenuRepository extends BaseRepository<MgrMenu, Long>, JpaSpecificationExecutor<MgrMenu> {

    MgrMenu findByName(String name);

    /**
     * Returns a menu with this name other than the one being edited, so an edit can check name
     * uniqueness without matching itself.
     */
    MgrMenu findByNameAndIdNot(String name, Long id);

    MgrMenu findByDescription(String description);

    List<MgrMenu> findByParentMenuIsNull();

    /**
     * Sorts by state descending first and then by menuOrder ascending, so higher-state menus come
     * before lower-state ones, each group in display order.
     */
    List<MgrMenu> findByParentMenuIsNullOrderByStateDescMenuOrderAsc();

    List<MgrMenu> findByParentMenuOrderByStateDescMenuOrderAsc(MgrMenu parentMenu);

    List<MgrMenu> findByParentMenuAndStateOrderByIdAsc(MgrMenu parentMenu, Integer state);

    /**
     * Removes the menu from every role (rows of t_mgr_permission); needs a transaction.
     */
    @Modifying
    @Query(nativeQuery = true, value = "delete from t_mgr_permission where menu_id = ?1")
    void deleteTPermission(Long menuId);

    /**
     * Gives callers a delete-by-id with the name delete, passing the id straight to deleteById.
     */
    default void delete(Long id) {
        deleteById(id);
    }
}
