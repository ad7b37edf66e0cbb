/*
 * Tests MgrRoleController on roles linked to menus. It covers creation with a set of menu ids,
 * listing with each menu marked as held or not, editing that replaces the menu set, deletion, and
 * the refusals for bad input and for role 1. Menus are saved straight through mgrMenuRepository
 * and removed by the test that made them.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.entity.MgrMenu;
import com.lannetra.server.entity.MgrRole;
import com.lannetra.server.model.request.CreateMgrRoleRequest;
import com.lannetra.server.model.request.EditMgrRoleRequest;
import com.lannetra.server.model.response.GetTMgrRoleWithMenuResponse;
import com.lannetra.server.model.response.ListMgrRoleResponse;
import com.lannetra.server.model.response.MgrRoleMenuResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MgrRoleTest extends ManagementTestBase {

    @Autowired
    private MgrRoleController mgrRoleController;

    private MgrMenu menu(MgrMenu parent) {
        MgrMenu menu = new MgrMenu();
        menu.setName("menu-" + UUID.randomUUID());
        menu.setState(1);
        menu.setMenuOrder(ThreadLocalRandom.current().nextInt(100000, Integer.MAX_VALUE));
        menu.setParentMenu(parent);
        return mgrMenuRepository.save(menu);
    }

    private static String name() {
        // "r" plus the first 8 characters of a UUID gives a 9-character name, short enough for the
        // length rule that refuses the 18-character role-name-too-long.
        return "r" + UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void createsListsEditsAndDeletesARole() throws Exception {
        MgrMenu top = menu(null);
        MgrMenu child = menu(top);
        String name = name();
        CreateMgrRoleRequest create = new CreateMgrRoleRequest();
        create.setName(name);
        // Only the child menu is granted, not its parent.
        create.setIds(Collections.singletonList(child.getId()));
        assertEquals(0, mgrRoleController.createMgrRole(create, request).getCode());
        nextRequest();
        MgrRole role = mgrRoleRepository.findByName(name);
        // A role made through the controller gets level 0.
        assertEquals(0, role.getLevel());

        ResultListResponse<ListMgrRoleResponse> list = mgrRoleController.listMgrRole(name, 1, 10, request);
        assertEquals(0, list.getCode());
        assertEquals(1, list.getList().size());
        // No remark was sent, and the listing shows "--" in its place.
        assertEquals("--", list.getList().get(0).getRemark());
        MgrRoleMenuResponse tree = list.getList().get(0).getMenu().stream()
                .filter(m -> m.getId().equals(top.getId())).findFirst().get();
        // Menu state in the listing tells whether the role holds the menu: top is not held (0)
        // while its child is (1), though both menu rows were saved with state 1.
        assertEquals(0, tree.getState());
        assertEquals(child.getId(), tree.getChildMenus().get(0).getId());
        assertEquals(1, tree.getChildMenus().get(0).getState());

        EditMgrRoleRequest edit = new EditMgrRoleRequest();
        edit.setId(role.getId());
        edit.setName(name());
        // Giving only top's id replaces the held set rather than adding to it, so afterwards the
        // role holds one menu, top.
        edit.setIds(Collections.singletonList(top.getId()));
        assertEquals(0, mgrRoleController.editMgrRole(edit, request).getCode());
        role = mgrRoleRepository.findByName(edit.getName());
        assertEquals(1, role.getMgrMenu().size());
        assertEquals(top.getId(), role.getMgrMenu().get(0).getId());

        assertEquals(0, mgrRoleController.delMgrRole(role.getId(), request).getCode());
        assertFalse(mgrRoleRepository.findById(role.getId()).isPresent());
        // child is deleted before top, which it references as parent.
        mgrMenuRepository.delete(child);
        mgrMenuRepository.delete(top);
    }

    @Test
    void theEditorShowsEachMenuOfTheShippedRoleAsHeld() {
        // Role 1 is the shipped role; the count of menus the editor marks with state 1 must equal
        // the number of menus that role holds.
        GetTMgrRoleWithMenuResponse shipped = mgrRoleController.listRoleMenu(1L, request).getList().get(0);
        assertEquals(mgrRoleRepository.findOne(1L).getMgrMenu().size(),
                shipped.getMenu().stream().filter(m -> m.getState() == 1).count());
    }

    @Test
    void refusesDuplicateNamesMissingMenusAndTheBuiltInRole() throws Exception {
        CreateMgrRoleRequest create = new CreateMgrRoleRequest();
        create.setName(name());
        // With no ids set, create fails on the ids rule with code 3.
        ResultResponse res = mgrRoleController.createMgrRole(create, request);
        assertEquals(3, res.getCode());
        assertEquals(msg("msg.mgrrole.ids.error"), res.getMessage());

        MgrRole existing = new MgrRole();
        existing.setName(name());
        existing = mgrRoleRepository.save(existing);
        create.setName(existing.getName());
        // The only id is Long.MAX_VALUE, yet the reply is the duplicate-name message, and after
        // renaming it is the name-length message.
        create.setIds(Collections.singletonList(Long.MAX_VALUE));
        assertEquals(msg("msg.mgrrole.exist"), mgrRoleController.createMgrRole(create, request).getMessage());
        create.setName("role-name-too-long");
        assertEquals(msg("msg.mgrrole.name.length.error"), mgrRoleController.createMgrRole(create, request).getMessage());

        // Role 1 cannot be deleted, and detail of an unknown id answers with the role-exist error.
        assertEquals(msg("msg.mgrrole.delete.admin.error"), mgrRoleController.delMgrRole(1L, request).getMessage());
        assertEquals(msg("msg.mgrrole.role.exist.error"), mgrRoleController.detailMgrRole(Long.MAX_VALUE, request).getMessage());
        mgrRoleRepository.delete(existing);
    }
}
