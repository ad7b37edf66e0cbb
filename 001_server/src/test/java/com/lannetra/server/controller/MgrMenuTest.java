/*
 * Drives MgrMenuController through creating, listing, disabling, moving and deleting menus.
 * Results are read back by the generated unique names, because the create calls return only a
 * code. A type 2 menu ends up with three child menus whether it was created that way or edited
 * into it, and deleting a top menu removes its descendants. The last test covers the validation
 * messages.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.entity.MgrMenu;
import com.lannetra.server.model.request.MgrMenuCreateRequest;
import com.lannetra.server.model.request.MgrMenuUpdateRequest;
import com.lannetra.server.model.request.MgrMenuUpdateStateRequest;
import com.lannetra.server.model.response.ListMgrMenuResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MgrMenuTest extends ManagementTestBase {

    @Autowired
    private MgrMenuController mgrMenuController;

    /**
     * Builds a valid create request; the random name keeps runs from colliding with stored menus,
     * and state 1 makes the menu enabled. Callers override single fields to hit one validation
     * rule at a time.
     */
    private MgrMenuCreateRequest newMenu(int type, Long parentId) {
        MgrMenuCreateRequest req = new MgrMenuCreateRequest();
        req.setName("menu-" + UUID.randomUUID());
        req.setType(type);
        req.setParentMenuId(parentId);
        req.setMenuOrder(Integer.MAX_VALUE);
        req.setState(1);
        req.setDescription("user:" + req.getName());
        req.setRestUrl("/v1.1/mgr/test");
        return req;
    }

    @Test
    void createsListsDisablesAndDeletesAMenuTree() {
        MgrMenuCreateRequest top = newMenu(1, null);
        assertEquals(0, mgrMenuController.createMgrMenu(top, request).getCode());
        MgrMenu topMenu = mgrMenuRepository.findByName(top.getName());
        MgrMenuCreateRequest second = newMenu(2, topMenu.getId());
        assertEquals(0, mgrMenuController.createMgrMenu(second, request).getCode());
        MgrMenu secondMenu = mgrMenuRepository.findByName(second.getName());
        assertEquals(topMenu.getId(), secondMenu.getParentMenu().getId());
        // The three children of the new type 2 menu are made by the create call itself; none are
        // requested here.
        assertEquals(3, mgrMenuRepository.findByParentMenuOrderByStateDescMenuOrderAsc(secondMenu).size());

        // Filters by the second menu's name and type 2 on page 1 of size 10; the unique name gives
        // exactly one hit, and its parentMenuName is resolved from the parent link.
        ResultListResponse<ListMgrMenuResponse> list =
                mgrMenuController.listMgrMenu(second.getName(), 2, null, null, null, null, 1, 10, request);
        assertEquals(0, list.getCode());
        assertEquals(1, list.getList().size());
        assertEquals(top.getName(), list.getList().get(0).getParentMenuName());

        MgrMenuUpdateStateRequest state = new MgrMenuUpdateStateRequest();
        state.setId(secondMenu.getId());
        state.setState(0);
        assertEquals(0, mgrMenuController.modstateMgrMenu(state, request).getCode());
        assertEquals(0, mgrMenuRepository.findByName(second.getName()).getState());

        // Deleting only the top menu is enough: both it and its child are gone afterwards, so the
        // delete reaches down the tree.
        assertEquals(0, mgrMenuController.delMgrMenu(topMenu.getId(), request).getCode());
        assertNull(mgrMenuRepository.findByName(top.getName()));
        assertNull(mgrMenuRepository.findByName(second.getName()));
    }

    @Test
    void aTopMenuMovedUnderAnotherGetsItsThreeActionMenus() {
        MgrMenuCreateRequest parent = newMenu(1, null);
        MgrMenuCreateRequest moved = newMenu(1, null);
        assertEquals(0, mgrMenuController.createMgrMenu(parent, request).getCode());
        assertEquals(0, mgrMenuController.createMgrMenu(moved, request).getCode());
        MgrMenu parentMenu = mgrMenuRepository.findByName(parent.getName());

        MgrMenuUpdateRequest edit = new MgrMenuUpdateRequest();
        edit.setId(mgrMenuRepository.findByName(moved.getName()).getId());
        edit.setName(moved.getName());
        edit.setType(2);
        edit.setParentMenuId(parentMenu.getId());
        edit.setMenuOrder(Integer.MAX_VALUE);
        edit.setDescription(moved.getDescription());
        edit.setRestUrl(moved.getRestUrl());
        assertEquals(0, mgrMenuController.modMgrMenu(edit, request).getCode());
        // The child count is read after nextRequest, following the edit that turned the menu from
        // type 1 into type 2 under parent.
        nextRequest();
        assertEquals(3, mgrMenuRepository.findByParentMenuOrderByStateDescMenuOrderAsc(mgrMenuRepository.findByName(moved.getName())).size());

        // Removing parent is this test's only cleanup, so the moved menu and its children are
        // expected to go with it, as the first test shows for a child.
        assertEquals(0, mgrMenuController.delMgrMenu(parentMenu.getId(), request).getCode());
    }

    @Test
    void refusesDuplicateNamesMissingParentsAndUnknownIds() {
        MgrMenuCreateRequest top = newMenu(1, null);
        // ADMIN + "-all" is expected to exist already, so this create fails with code 3 and the
        // exist message.
        top.setName(ADMIN + "-all");
        ResultResponse res = mgrMenuController.createMgrMenu(top, request);
        assertEquals(3, res.getCode());
        assertEquals(msg("msg.mgrmenu.exist"), res.getMessage());
        // newMenu(2, null) is otherwise valid, so the only rule it breaks is that a type 2 menu
        // needs a parentMenuId.
        assertEquals(msg("msg.mgrmenu.parentmenuid.error"), mgrMenuController.createMgrMenu(newMenu(2, null), request).getMessage());
        MgrMenuCreateRequest noDescription = newMenu(1, null);
        noDescription.setDescription(null);
        assertEquals(msg("msg.mgrmenu.description.error"), mgrMenuController.createMgrMenu(noDescription, request).getMessage());
        assertEquals(msg("msg.mgrmenu.notexsit"), mgrMenuController.delMgrMenu(Long.MAX_VALUE, request).getMessage());
    }
}
