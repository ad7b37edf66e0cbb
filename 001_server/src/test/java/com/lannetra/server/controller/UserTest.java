/*
 * Tests UserController on portal users made through ManagementTestBase. Each test calls the
 * controller and then calls nextRequest() before it reads the result back through userRepository
 * or the controller. Messages are compared through msg() keys rather than literal text. The state
 * helper builds a status request that holds only an id; stateUser turns an enabled user's state
 * into -1 and a null state into 1.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.request.BaseUserRequest;
import com.lannetra.server.model.request.UserPriorityRequest;
import com.lannetra.server.model.request.UserStatusRequest;
import com.lannetra.server.model.response.ListUserResponse;
import com.lannetra.server.model.response.ResultListResponse;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class UserTest extends ManagementTestBase {

    @Autowired
    private UserController userController;

    private static UserStatusRequest state(Long id) {
        UserStatusRequest req = new UserStatusRequest();
        req.setId(id);
        return req;
    }

    @Test
    void listsDisablesAndShowsAPortalUser() throws Exception {
        User user = newPortalUser();
        nextRequest();
        // The list is filtered by username with a state argument of 0 and returns page 1 with a
        // size of 10.
        ResultListResponse<ListUserResponse> list = userController.listUser(user.getUsername(), null, null, 0, null, null, 1, 10, request);
        assertEquals(0, list.getCode());
        assertEquals(1, list.getList().size());
        // For a portal user, the org name column carries the username.
        assertEquals(user.getUsername(), list.getList().get(0).getOrg_name());
        assertEquals(msg("msg.user.enable"), list.getList().get(0).getStatusValue());
        assertEquals(1, list.getList().get(0).getManagerCount());

        assertEquals(0, userController.stateUser(state(user.getId()), request).getCode());
        nextRequest();
        assertEquals(-1, userRepository.findOne(user.getId()).getState());
        // Filtering by state -1 must now find the disabled user.
        assertEquals(1, userController.listUser(user.getUsername(), -1, null, 0, null, null, 1, 10, request).getList().size());
        assertEquals(msg("msg.user.disable"), userController.getBaseUser(user.getId(), request).getList().get(0).getStateValue());
    }

    @Test
    void aUserWithoutStateOrLevelIsEnabledAndShown() throws Exception {
        User user = newPortalUser();
        // Clearing state and level tests how the controller treats users whose columns are null.
        user.setState(null);
        user.setLevel(null);
        userRepository.save(user);
        nextRequest();
        assertEquals(0, userController.stateUser(state(user.getId()), request).getCode());
        nextRequest();
        assertEquals(1, userRepository.findOne(user.getId()).getState());
        // A null level shows the role string given here.
        assertEquals("普通用户", userController.getBaseUser(user.getId(), request).getList().get(0).getRole());
    }

    @Test
    void storesTheEnvironmentAndTheJobPriority() throws Exception {
        UserPriorityRequest dto = new UserPriorityRequest();
        dto.setId(newPortalUser().getId());
        dto.setResourcePriority(2);
        dto.setJobPriority(5);
        assertEquals(0, userController.priorityUser(dto, request).getCode());
        nextRequest();
        User stored = userRepository.findOne(dto.getId());
        // Both priorities are stored together as a JSON string, and the job priority is also kept
        // in a column of its own.
        assertEquals("{\"resource\":2,\"job\":5}", stored.getPriority());
        assertEquals(5, stored.getJobPriority());
    }

    @Test
    void refusesATakenPhoneABadEmailAndUnknownUsers() throws Exception {
        User taken = newPortalUser();
        // "1" followed by a 10-digit number (from 1,000,000,000 up to 9,999,999,999) makes a
        // random 11-digit phone number, so it rarely collides with other users.
        taken.setPhone("1" + ThreadLocalRandom.current().nextLong(1_000_000_000L, 10_000_000_000L));
        userRepository.save(taken);
        BaseUserRequest edit = new BaseUserRequest();
        edit.setId(newPortalUser().getId());
        nextRequest();
        edit.setPhone(taken.getPhone());
        assertEquals(msg("msg.user.phone.exist.error"), userController.editUser(edit, request).getMessage());
        // Clearing the phone makes the email format the only failing check.
        edit.setPhone(null);
        edit.setEmail("not-an-email");
        assertEquals(msg("msg.user.email.error"), userController.editUser(edit, request).getMessage());
        // Long.MAX_VALUE serves as an id that no saved user has.
        assertEquals(msg("msg.user.not.exist.error"), userController.stateUser(state(Long.MAX_VALUE), request).getMessage());
    }
}
