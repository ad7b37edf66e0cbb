package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.common.Md5;
import com.lannetra.server.entity.MgrUser;
import com.lannetra.server.model.request.MgrUserLoginRequest;
import com.lannetra.server.model.response.MgrUserLoginResponse;
import com.lannetra.server.model.response.MgrUserLoginResultListResponse;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class LoginTest extends ManagementTestBase {

    private static final String PWD = "Login-pwd-1";

    @Autowired
    private LoginController loginController;
    @Autowired
    private MgrUserController mgrUserController;

    private MgrUser newUser(int active) {
        MgrUser user = new MgrUser();
        user.setName("login-" + UUID.randomUUID());
        user.setPwd(Md5.MD5(PWD));
        user.setActive(active);
        return mgrUserRepository.save(user);
    }

    private MgrUserLoginResultListResponse<MgrUserLoginResponse> login(String name, String password) {
        MgrUserLoginRequest req = new MgrUserLoginRequest();
        req.setUsername(name);
        req.setPassword(password);
        return loginController.Login(req, request);
    }

    @Test
    void signsInWithTheRightPassword() {
        MgrUser user = newUser(1);
        MgrUserLoginResultListResponse<MgrUserLoginResponse> res = login(user.getName(), PWD);
        assertEquals(0, res.getCode());
        assertEquals(msg("msg.login.success"), res.getMessage());
        assertEquals(user.getName(), res.getList().get(0).getName());
        assertEquals(user.getName(), subject.getPrincipal());
        MgrUser back = mgrUserRepository.findById(user.getId()).get();
        assertEquals(res.getList().get(0).getToken(), back.getToken());
        assertNotNull(back.getLoginTime());
        mgrUserRepository.delete(back);
    }

    @Test
    void theShippedAdminSignsInWithTheReadmePasswordAndHoldsTheCheckedPermissions() {
        MgrUserLoginResultListResponse<MgrUserLoginResponse> res = login("admin", "Lannetra-admin-1");
        assertEquals(0, res.getCode(), res.getMessage());
        assertEquals(Long.valueOf(1), res.getList().get(0).getId());
        assertTrue(subject.isPermitted("user:editnotice") && subject.isPermitted("user:addmgrrole"));
        // its navigation (/mgrmenu) shows each menu of its role
        assertEquals(mgrRoleRepository.findOne(1L).getMgrMenu().size(), mgrUserController.userMenu(request).getList().size());
    }

    @Test
    void locksTheAccountAfterFiveWrongPasswords() {
        MgrUser user = newUser(1);
        for (int i = 0; i < 5; i++) {
            MgrUserLoginResultListResponse<MgrUserLoginResponse> res = login(user.getName(), "wrong");
            assertEquals(3, res.getCode());
            assertEquals(msg("msg.login.acount.error"), res.getMessage());
        }
        assertEquals(5, mgrUserRepository.findById(user.getId()).get().getErrorLoginTime());
        MgrUserLoginResultListResponse<MgrUserLoginResponse> res = login(user.getName(), PWD);
        assertEquals(3, res.getCode());
        assertEquals(msg("msg.login.acount.locked"), res.getMessage());
        mgrUserRepository.delete(user.getId());
    }

    @Test
    void refusesEmptyFieldsUnknownAndDisabledAccounts() {
        assertEquals(msg("msg.login.username.null"), login("", PWD).getMessage());
        assertEquals(msg("msg.login.password.null"), login(ADMIN, "").getMessage());
        assertEquals(msg("msg.login.acount.error"), login("nobody-" + UUID.randomUUID(), PWD).getMessage());
        MgrUser disabled = newUser(0);
        MgrUserLoginResultListResponse<MgrUserLoginResponse> res = login(disabled.getName(), PWD);
        assertEquals(3, res.getCode());
        assertEquals(msg("msg.login.acount.active.error"), res.getMessage());
        mgrUserRepository.delete(disabled.getId());
    }
}
