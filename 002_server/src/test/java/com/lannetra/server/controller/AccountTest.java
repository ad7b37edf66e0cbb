/*
 * Tests the account controller's team deletion, member state change and notice routes as the base
 * class's user, judging refusals by their message and effects by re-reading rows. Teams come from
 * newTeam and other users from otherUser. Each team and notice gets a random name, so a search
 * finds only this run's rows. In these routes code 1 comes with success and code 0 with a refusal,
 * read together with the message.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lannetra.server.PortalTestBase;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.dao.AccountNoticePushRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.entity.AccountNoticePush;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.request.AccountsRequest;
import com.lannetra.server.model.request.StateRoleRequest;
import com.lannetra.server.model.response.AccountNoticePushModel;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.ResultResponse;

import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AccountTest extends PortalTestBase {

    @Autowired private AccountController accountController;
    @Autowired private OrgConfigDepartmentRepository departmentRepository;
    @Autowired private AccountNoticePushRepository noticePushRepository;
    @Autowired private MessageUtil messageUtil;

    @Test
    void deletesATeam() throws Exception {
        OrgConfigDepartment team = newTeam("acc-" + UUID.randomUUID());
        // The first delete answers 1 and sets deleted to 1. A second delete of the same id answers
        // 0 with the not-exist message, so a deleted team counts as missing.
        assertEquals(1, (int) accountController.deleteGroup(team.getId(), request).getCode());
        assertEquals(1, (int) departmentRepository.findOne(team.getId()).getDeleted());

        ResultResponse again = accountController.deleteGroup(team.getId(), request);
        assertEquals(0, (int) again.getCode());
        assertEquals(messageUtil.getMessage("msg.account.group.not.exist"), again.getMessage());
    }

    @Test
    void doesNotDeleteTheTeamOfAnotherUser() throws Exception {
        OrgConfigDepartment foreign = new OrgConfigDepartment(); // a team another user leads, the test user is not in
        foreign.setName("foreign-" + UUID.randomUUID());
        foreign.setDeleted(0);
        foreign = departmentRepository.save(foreign);
        DepUsers leader = new DepUsers();
        leader.setUser(otherUser());
        leader.setDepartment(foreign);
        // otherUser gets a membership of type 1 and state 1. The test user has none in this team,
        // so its delete is refused and deleted stays 0.
        leader.setType(1);
        leader.setState(1);
        depUsersRepository.save(leader);

        ResultResponse refused = accountController.deleteGroup(foreign.getId(), request);
        assertEquals(0, (int) refused.getCode());
        assertEquals(messageUtil.getMessage("msg.account.unauthorized"), refused.getMessage());
        assertEquals(0, (int) departmentRepository.findOne(foreign.getId()).getDeleted());
    }

    @Test
    void disablesAMemberOnlyWithTheStatePermissionOfThatTeam() {
        OrgConfigDepartment team = newTeam("acc-" + UUID.randomUUID());
        User member = new User();
        member.setUsername("m" + UUID.randomUUID().toString().substring(0, 12));
        member.setState(1);
        member.setStatus(1);
        member.setDeleted(0);
        member = userRepository.save(member);
        DepUsers du = new DepUsers();
        du.setUser(member);
        du.setDepartment(team);
        // The member joins the team with type 3 and state 1.
        du.setType(3);
        du.setState(1);
        depUsersRepository.save(du);

        StateRoleRequest dto = new StateRoleRequest();
        dto.setDepId(team.getId());
        dto.setUserIds(Collections.singletonList(member.getId()));
        dto.setState(-1);
        assertEquals(1, (int) accountController.stateRole(dto, request).getCode());
        // The state -1 lands on the member's DepUsers row for this team.
        assertEquals(-1, (int) depUsersRepository.findByUserAndDepartment(member, team).getState());

        // An unknown user id gets the not-exist message.
        dto.setUserIds(Collections.singletonList(-1L));
        assertEquals(messageUtil.getMessage("msg.account.not.exist"), accountController.stateRole(dto, request).getMessage());

        OrgConfigDepartment foreign = new OrgConfigDepartment(); // a team the user is not in
        foreign.setName("foreign-" + UUID.randomUUID());
        foreign.setDeleted(0);
        foreign = departmentRepository.save(foreign);
        // The same request aimed at a team where the test user has no membership is refused with
        // the unauthorized message.
        dto.setDepId(foreign.getId());
        ResultResponse refused = accountController.stateRole(dto, request);
        assertEquals(0, (int) refused.getCode());
        assertEquals(messageUtil.getMessage("msg.account.unauthorized"), refused.getMessage());
    }

    @Test
    void listsSearchesAndReadsNotices() {
        String title = "notice-" + UUID.randomUUID();
        AccountNoticePush push = new AccountNoticePush();
        push.setUser(user);
        push.setTitle(title);
        push.setContent("body");
        push.setType(0);
        push.setState(0);
        push.setDeleted(0);
        noticePushRepository.save(push);

        // With one unread notice (state 0) the user's notice state is 0. After
        // alterNoticePushStateAll, both the overall state and the notice row read 1.
        assertEquals(0, (int) accountController.getUserNoticeState(request).getState());
        AccountsRequest dto = new AccountsRequest();
        dto.setSearch(title);
        ListResultResponse<AccountNoticePushModel> list = accountController.getUserNotices(dto, request);
        // The random title matches exactly one notice, so the size is 1.
        assertEquals(1L, list.getSize());
        assertEquals(title, list.getList().iterator().next().getTitle());

        accountController.alterNoticePushStateAll(request);
        assertEquals(1, (int) accountController.getUserNoticeState(request).getState());
        assertEquals(1, (int) noticePushRepository.findOne(push.getId()).getState());
    }
}
