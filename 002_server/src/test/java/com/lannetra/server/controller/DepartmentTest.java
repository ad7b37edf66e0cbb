/*
 * Drives the department controller end to end against the real repositories. It covers sign-up
 * into a team with quotas, creating and entering a team, keeping assigned permissions, setting an
 * image quota, adding, retyping and removing members, and refusing bad member creation. Fixtures
 * such as the domain, the default department, the request, USERNAME and the user and membership
 * repositories come from PortalTestBase. Calls run as the signed-in Shiro subject, so chooseDep
 * changes the current department that later calls in the same test see. Four tests make a fresh
 * team through newTeam with a UUID-based name, so repeated runs never meet an existing team.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lannetra.server.PortalTestBase;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUserQuotasRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.PermissionRepository;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Permission;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.request.AllotDepPermissionRequest;
import com.lannetra.server.model.request.CreateDepRoleRequest;
import com.lannetra.server.model.request.DepAllocationQuotaRequest;
import com.lannetra.server.model.request.MemberChangeRequest;
import com.lannetra.server.model.request.RoleSelectRequest;
import com.lannetra.server.model.request.SearchDepRequest;
import com.lannetra.server.model.response.DepJoinResponse;
import com.lannetra.server.model.response.DepMemberModel;
import com.lannetra.server.model.response.DepartmentModel;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.UserService;

import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DepartmentTest extends PortalTestBase {

    @Autowired private DepartmentController departmentController;
    @Autowired private OrgConfigDepartmentRepository departmentRepository;
    @Autowired private DepQuotasRepository depQuotasRepository;
    @Autowired private PermissionRepository permissionRepository;
    @Autowired private MessageUtil messageUtil;
    @Autowired private UserService userService;
    @Autowired private DepUserQuotasRepository depUserQuotasRepository;

    @Test
    void aMemberSigningUpWithoutADefaultTeamJoinsATeamWithItsQuotas() {
        // The first argument is "s" plus 12 UUID characters, so each run signs up a name not seen
        // before.
        User joined = userService.createUserJoinDep("s" + UUID.randomUUID().toString().substring(0, 12), "member",
                UUID.randomUUID().toString());
        // Takes the first membership in state 1; if createUserJoinDep made none, get(0) throws
        // IndexOutOfBoundsException and the test fails there.
        OrgConfigDepartment team = depUsersRepository.findByUserAndState(joined, 1).get(0).getDepartment();
        // The quota row must exist for this user, that team and the shared test domain, not merely
        // for the user.
        assertNotNull(depUserQuotasRepository.findByUserAndDepartmentAndDomain(joined, team, domain));
    }

    @Test
    void createsAndEntersATeam() {
        String name = "dep-" + UUID.randomUUID();
        OrgConfigDepartment team = newTeam(name);

        // userDepGet lists the current user's teams; filtering on the new team's id makes get()
        // throw NoSuchElementException if the team is missing.
        DepartmentModel mine = departmentController.userDepGet().getList().stream()
                .filter(d -> d.getId().equals(team.getId())).findFirst().get();
        assertEquals(name, mine.getDepName());
        assertEquals(USERNAME, mine.getUsername());
        // A new team's creator is its only member.
        assertEquals(1, (int) mine.getMemberNum());

        // Entering the team stores its id in the Shiro session, which ShiroUtils.getDepartmentId
        // reads back below.
        DepJoinResponse joined = departmentController.chooseDep(team.getId());
        assertEquals(1, (int) joined.getCode());
        assertEquals(1, (int) joined.getLevel());
        assertEquals(team.getId(), ShiroUtils.getDepartmentId());

        // No saved team has id -1, so the call answers code 0 with the localized not-exist message
        // instead of throwing.
        DepJoinResponse missing = departmentController.chooseDep(-1L);
        assertEquals(0, (int) missing.getCode());
        assertEquals(messageUtil.getMessage("msg.account.group.not.exist"), missing.getMessage());
    }

    @Test
    void keepsTheTeamPermissionsChosenForItWhenEnteringIt() throws Exception {
        OrgConfigDepartment team = newTeam("dep-" + UUID.randomUUID());
        departmentController.chooseDep(team.getId());
        AllotDepPermissionRequest allot = new AllotDepPermissionRequest();
        allot.setDepId(team.getId());
        // The first permission matching "info:group" through findByPermissionLike becomes the
        // team's single selection.
        allot.setPermissionSelects(Collections.singletonList(permissionRepository.findByPermissionLike("info:group").get(0).getId()));
        assertEquals(1, (int) departmentController.allotDepPermission(allot, request).getCode());

        // Entering the team again must leave its permission set as allotted.
        assertEquals(1, (int) departmentController.chooseDep(team.getId()).getCode());
        // The permissions are read through the base class's request helper and mapped to their
        // names; exactly one, "info:group", must remain.
        assertEquals(Collections.singletonList("info:group"), request(() -> departmentRepository.findOne(team.getId())
                .getPermissions().stream().map(Permission::getPermission).collect(Collectors.toList())));
    }

    @Test
    void setsALimitedImageQuotaOnATeamWithoutImageGroups() {
        OrgConfigDepartment team = newTeam("dep-" + UUID.randomUUID());
        DepAllocationQuotaRequest quota = new DepAllocationQuotaRequest();
        quota.setGroupId(team.getId());
        quota.setDomainId(domain.getId());
        // Only harborStorage gets a positive amount, 10; storage, cpu and memory are set to -1 and
        // gpu to an empty map.
        quota.setStorage(-1);
        quota.setCpu(-1);
        quota.setMemory(-1);
        quota.setGpu(new HashMap<>());
        quota.setHarborStorage(10);
        assertEquals(1, (int) departmentController.allotAllocationQuota(quota, request).getCode());
        // The stored quota row for this team and domain must hold the 10 that was sent.
        assertEquals(10, (int) depQuotasRepository.findByDepartmentAndDomainId(team, domain.getId()).getHarborStorage());
    }

    @Test
    void addsChangesAndRemovesAMember() {
        OrgConfigDepartment team = newTeam("dep-" + UUID.randomUUID());
        // Dashes are stripped before the 12 characters are cut, so the name is only letters and
        // digits and passes the username pattern.
        String username = "m" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        CreateDepRoleRequest create = new CreateDepRoleRequest();
        create.setDepId(team.getId());
        create.setUsername(username);
        create.setName("Member");
        create.setPassword("secret-1");
        assertEquals(1, (int) departmentController.createRole(create, request).getCode());
        // The new user's id is needed for the change and removal requests below.
        User member = userRepository.findByUsername(username);

        SearchDepRequest search = new SearchDepRequest();
        search.setId(team.getId());
        DepMemberModel listed = departmentController.membersGet(search).getList().stream()
                .filter(m -> m.getUsername().equals(username)).findFirst().get();
        // A member made through createRole is listed at level 3.
        assertEquals(3, (int) listed.getLevel());

        MemberChangeRequest change = new MemberChangeRequest();
        change.setDepId(team.getId());
        change.setUserId(member.getId());
        change.setType(2);
        // The type sent in the change request must end up stored on the membership row.
        assertEquals(1, (int) departmentController.membersChange(change).getCode());
        assertEquals(2, (int) depUsersRepository.findByUserAndDepartment(member, team).getType());

        RoleSelectRequest remove = new RoleSelectRequest();
        remove.setDepId(team.getId());
        remove.setUserIds(Collections.singletonList(member.getId()));
        assertEquals(1, (int) departmentController.deleteRole(remove).getCode());
        // Removal deletes the membership row itself, so the lookup returns null.
        assertNull(depUsersRepository.findByUserAndDepartment(member, team));
    }

    @Test
    void refusesTakenOrMalformedUsernamesAndForeignTeams() {
        CreateDepRoleRequest create = new CreateDepRoleRequest();
        create.setDepId(department.getId());
        create.setUsername("m" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        create.setName("Member");
        create.setPassword("secret-1");
        assertEquals(1, (int) departmentController.createRole(create, request).getCode());
        // Sending the same request again must fail because the username now exists; messages are
        // compared as localized text.
        assertEquals(messageUtil.getMessage("msg.user.username.exist"), departmentController.createRole(create, request).getMessage());
        create.setUsername("bad name!");
        // The space and the "!" break the username pattern.
        assertEquals(messageUtil.getMessage("msg.user.username.not.match"), departmentController.createRole(create, request).getMessage());

        OrgConfigDepartment foreign = new OrgConfigDepartment(); // a team the user is not in
        foreign.setName("foreign-" + UUID.randomUUID());
        foreign.setDeleted(0);
        // The saved team has no membership for the current user, and a fresh username is set, so
        // the refusal below can only come from the team check.
        create.setDepId(departmentRepository.save(foreign).getId());
        create.setUsername("m" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        ResultResponse refused = departmentController.createRole(create, request);
        assertEquals(0, (int) refused.getCode());
        assertEquals(messageUtil.getMessage("msg.account.unauthorized"), refused.getMessage());
    }
}
