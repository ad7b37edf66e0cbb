/*
 * Drives the login controller directly with requests built from a name and a plain password, and
 * checks each outcome four ways: the response code and message, the security subject's principal,
 * its session, and the stored user row. Each test saves its own user with a random name and the
 * MD5 of PWD as its password. It then deletes that user, so runs do not meet each other's rows or
 * the ADMIN account of the base class.
 */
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

import org.apache.shiro.session.Session;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class LoginTest extends ManagementTestBase {

    /**
     * The plain password. newUser stores only its Md5.MD5 form, so a login with this exact value
     * must match that stored hash.
     */
    private static final String PWD = "Login-pwd-1";

    @Autowired
    private LoginController loginController;

    /**
     * Saves a user whose name carries a random UUID, so it is unique on every run. The tests pass
     * 1 for an account that can log in and 0 for the one that must be refused.
     */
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
        // Uses the base class's shared request object, the same one the assertions and other tests
        // go through.
        return loginController.Login(req, request);
    }

    @Test
    void signsInWithTheRightPassword() {
        MgrUser user = newUser(1);
        MgrUserLoginResultListResponse<MgrUserLoginResponse> res = login(user.getName(), PWD);
        assertEquals(0, res.getCode());
        assertEquals(msg("msg.login.success"), res.getMessage());
        assertEquals(user.getName(), res.getList().get(0).getName());
        // The subject's principal equals the user name, which shows the subject itself was logged
        // in and not only that the response said so.
        assertEquals(user.getName(), subject.getPrincipal());
        MgrUser back = mgrUserRepository.findById(user.getId()).get();
        // The token handed back in the response must equal the one persisted on the row, and the
        // login time must be set on it.
        assertEquals(res.getList().get(0).getToken(), back.getToken());
        assertNotNull(back.getLoginTime());
        mgrUserRepository.delete(back);
    }

    @Test
    void locksTheAccountAfterFiveWrongPasswords() {
        MgrUser user = newUser(1);
        // Five wrong passwords in a row. Each is refused with code 3 and the same message that an
        // unknown name gets.
        for (int i = 0; i < 5; i++) {
            MgrUserLoginResultListResponse<MgrUserLoginResponse> res = login(user.getName(), "wrong");
            assertEquals(3, res.getCode());
            assertEquals(msg("msg.login.acount.error"), res.getMessage());
        }
        assertEquals(5, mgrUserRepository.findById(user.getId()).get().getErrorLoginTime());
        // With the stored error counter at 5, even the right password is refused, now with the
        // locked message.
        MgrUserLoginResultListResponse<MgrUserLoginResponse> res = login(user.getName(), PWD);
        assertEquals(3, res.getCode());
        assertEquals(msg("msg.login.acount.locked"), res.getMessage());
        mgrUserRepository.delete(user.getId());
    }

    @Test
    void aWrongPasswordLeavesNoUserInTheSession() {
        MgrUser user = newUser(1);
        // Logs out first, so attributes left in the session by an earlier login cannot make the
        // check below pass or fail.
        subject.logout();
        assertEquals(3, login(user.getName(), "wrong").getCode());
        Session session = subject.getSession(false);
        // Passes when no session exists, or when the failed login set neither the user nor the
        // userId attribute.
        assertTrue(session == null || session.getAttribute("user") == null && session.getAttribute("userId") == null);
        mgrUserRepository.delete(user.getId());
    }

    @Test
    void refusesEmptyFieldsUnknownAndDisabledAccounts() {
        // An empty name and an empty password each get their own message. An unknown name gets the
        // same account-error message as a wrong password.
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
