/*
 * Tests MgrUserController on admin accounts. One admin is created with the first role of ADMIN,
 * then listed, disabled and deleted. The second test checks the refusals for a taken name, a long
 * nickname, disabling oneself, and deleting an unknown id or user 1.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.common.Md5;
import com.lannetra.server.entity.MgrRole;
import com.lannetra.server.entity.MgrUser;
import com.lannetra.server.model.request.CreateMgrUserRequest;
import com.lannetra.server.model.request.ModMgrUserRequest;
import com.lannetra.server.model.response.ListMgrUserResponse;
import com.lannetra.server.model.response.ResulMgrUsertListResponse;
import com.lannetra.server.model.response.ResultResponse;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MgrUserTest extends ManagementTestBase {

    @Autowired
    private MgrUserController mgrUserController;

    /**
     * Every admin built here has the same password and nickname; the tests change only the name,
     * the role or the nickname.
     */
    private CreateMgrUserRequest newAdmin(String name, MgrRole role) {
        CreateMgrUserRequest req = new CreateMgrUserRequest();
        req.setName(name);
        req.setPwd("Admin-pwd-1");
        req.setNickname("Ann");
        req.setRoleId(role.getId());
        return req;
    }

    @Test
    void createsListsDisablesAndDeletesAnAdmin() throws Exception {
        MgrRole role = mgrUserRepository.findByName(ADMIN).getRoles().get(0);
        // "mu-" plus 8 UUID characters makes an 11-character name that is unique per run.
        String name = "mu-" + UUID.randomUUID().toString().substring(0, 8);
        assertEquals(0, mgrUserController.createMgrUser(newAdmin(name, role), request).getCode());
        MgrUser created = mgrUserRepository.findByName(name);
        // The password is stored as its MD5, and a new admin starts active (1) and holds the
        // requested role.
        assertEquals(Md5.MD5("Admin-pwd-1"), created.getPwd());
        assertEquals(1, created.getActive());
        assertEquals(role.getId(), created.getRoles().get(0).getId());

        ResulMgrUsertListResponse<ListMgrUserResponse> list =
                mgrUserController.listMgrUser(name, null, null, null, null, null, 1, 10, request);
        assertEquals(0, list.getCode());
        assertEquals(1, list.getList().size());
        // With a single role, the roles column is just that role's name, and activeValue is the
        // text for enabled.
        assertEquals(role.getName(), list.getList().get(0).getRoles());
        assertEquals(msg("msg.mgruser.enable"), list.getList().get(0).getActiveValue());

        ModMgrUserRequest mod = new ModMgrUserRequest();
        mod.setId(created.getId());
        mod.setActive(0);
        assertEquals(0, mgrUserController.modstateMgrUser(mod, request).getCode());
        assertEquals(0, mgrUserRepository.findByName(name).getActive());

        assertEquals(0, mgrUserController.delMgrUser(created.getId(), request).getCode());
        assertNull(mgrUserRepository.findByName(name));
    }

    @Test
    void refusesDuplicatesSelfChangesAndUnknownIds() throws Exception {
        MgrUser admin = mgrUserRepository.findByName(ADMIN);
        // Reusing ADMIN as the name fails with code 3 and the name-exist message.
        ResultResponse res = mgrUserController.createMgrUser(newAdmin(ADMIN, admin.getRoles().get(0)), request);
        assertEquals(3, res.getCode());
        assertEquals(msg("msg.mgruser.name.exist"), res.getMessage());

        CreateMgrUserRequest longNick = newAdmin("mu-" + UUID.randomUUID().toString().substring(0, 8), admin.getRoles().get(0));
        // The same request with a longer nickname is refused, while the shorter default passes in
        // the first test.
        longNick.setNickname("Annabel");
        assertEquals(msg("msg.mgruser.nickname.length.error"), mgrUserController.createMgrUser(longNick, request).getMessage());

        ModMgrUserRequest self = new ModMgrUserRequest();
        self.setId(admin.getId());
        self.setActive(0);
        assertEquals(msg("msg.mgruser.not.operate.on.oneself"), mgrUserController.modstateMgrUser(self, request).getMessage());
        // The refused self-change leaves ADMIN active; other tests here sign in as ADMIN.
        assertEquals(1, mgrUserRepository.findByName(ADMIN).getActive());

        // Long.MAX_VALUE serves as an id no user has; user 1 is refused with its own admin
        // message.
        assertEquals(msg("msg.mgruser.user.exist.error"), mgrUserController.delMgrUser(Long.MAX_VALUE, request).getMessage());
        assertEquals(msg("msg.mgruser.del.admin.error"), mgrUserController.delMgrUser(1L, request).getMessage());
    }
}
