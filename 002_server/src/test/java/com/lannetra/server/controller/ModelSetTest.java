/*
 * Exercises the settings controllers of library and dataset projects. Each change is checked
 * through the controller's own read calls and, where it matters, directly against GitLab through
 * the domain's API client. Audited controller methods are handed the current servlet request from
 * http(), and the tests then query the project audit log by project and module. The dataset test
 * adds a second GitLab and platform user to cover member add, update and remove with access
 * levels. It also covers a refused path change followed by an accepted one, whose new path and web
 * URL must match what GitLab reports.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.PortalTestBase;
import com.lannetra.server.dao.GitlabProjectEntityRepository;
import com.lannetra.server.dao.GitlabUserRepository;
import com.lannetra.server.entity.AuditLog;
import com.lannetra.server.entity.GitlabProjectEntity;
import com.lannetra.server.entity.GitlabUserEntity;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.request.ProjectAuditLogsRequest;
import com.lannetra.server.request.ProjectLfsUpdateRequest;
import com.lannetra.server.request.ProjectMemberAddRequest;
import com.lannetra.server.request.ProjectProtectTagRequest;
import com.lannetra.server.request.ProjectWebhookCreateRequest;
import com.lannetra.server.request.UpdateProjectBasicRequest;
import com.lannetra.server.request.UpdateProjectModuleRequest;
import com.lannetra.server.request.UpdateProjectPathRequest;
import com.lannetra.server.request.ProjectMemberUpdateRequest;
import com.lannetra.server.response.GetGitlabProjectBasicByIdResponse;
import com.lannetra.server.response.PaginatedResponse;
import com.lannetra.server.response.R;
import com.lannetra.server.service.GitlabApiService;
import com.lannetra.server.service.ProjectSetService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.gitlab4j.api.models.ProjectHook;
import org.gitlab4j.api.models.ProtectedTag;
import org.gitlab4j.api.models.User;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Settings of model library and dataset projects: changes made on the GitLab stand-in, audited per project. */
class ModelSetTest extends PortalTestBase {

    @Autowired
    private User_ModelLibrarySetController librarySet;
    @Autowired
    private User_ModelDatasetSetController datasetSet;
    @Autowired
    private GitlabApiService gitlabApiService;
    @Autowired
    private ProjectSetService projectSetService;
    @Autowired
    private GitlabUserRepository gitlabUsers;
    @Autowired
    private GitlabProjectEntityRepository projects;
    @Autowired
    private ApplicationContext context;

    /** The request as bound behind the Shiro filter: its session is the one the audit log aspect reads. */
    private HttpServletRequest http() {
        // Relies on a request already bound to the thread, because currentRequestAttributes throws
        // IllegalStateException when none is bound.
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    @Test
    void libraryChangesReachGitlabAndAreListedInTheAuditLog() throws Exception {
        GitlabProjectEntity project = new LibraryProjects(context, user, domain.getId()).create(1);
        String id = project.getId();
        UpdateProjectBasicRequest basic = new UpdateProjectBasicRequest();
        basic.setProjectId(id);
        basic.setDescription("weights for tests");
        // basicUpdate returns a message string as its data. The description is then read from
        // GitLab itself to prove the change got there.
        assertEquals("基础设置修改成功", librarySet.basicUpdate(basic, http()).getData());
        assertEquals("weights for tests", FactoryCollection.gitlabApi(domain.getId()).getProjectApi()
                .getProject(project.getGitlabProjectId()).getDescription());
        UpdateProjectModuleRequest module = new UpdateProjectModuleRequest();
        module.setProjectId(id);
        module.setPullRequestEnabled(false);
        module.setDiscussEnabled(true);
        // This call turns pull requests off and discussions on. getBasic must then report the flag
        // as false, and list main as the first branch.
        assertEquals(R.SUCCESS, librarySet.moduleUpdate(module, http()).getCode());
        GetGitlabProjectBasicByIdResponse shown = (GetGitlabProjectBasicByIdResponse) librarySet.getBasic(id).getData();
        assertEquals("weights for tests", shown.getDescription());
        assertEquals(false, shown.getPullRequestEnabled());
        assertEquals("main", shown.getBranches().get(0).getName());

        ProjectWebhookCreateRequest hook = new ProjectWebhookCreateRequest();
        hook.setProjectId(id);
        // Nothing has to listen at this URL, because creating the hook does not contact it.
        hook.setUrl("http://127.0.0.1:9/hook");
        assertEquals(R.SUCCESS, librarySet.createWebhook(hook, http()).getCode());
        List<ProjectHook> hooks = (List<ProjectHook>) librarySet.getWebhooks(id).getData();
        assertEquals("http://127.0.0.1:9/hook", hooks.get(0).getUrl());
        // The hook is removed by the id GitLab gave it, taken from the listing just read.
        assertEquals(R.SUCCESS, librarySet.removeWebhook(id, hooks.get(0).getId(), http()).getCode());
        assertTrue(((List<ProjectHook>) librarySet.getWebhooks(id).getData()).isEmpty());

        ProjectAuditLogsRequest logs = new ProjectAuditLogsRequest();
        logs.setProjectId(id);
        PaginatedResponse<AuditLog> page = (PaginatedResponse<AuditLog>) librarySet.getLogs(logs).getData();
        // A set is compared because log order is not asserted. There are four entries, one per
        // audited write; the reads getBasic and getWebhooks add none, and the module entry embeds
        // both flag values.
        assertEquals(Set.of("修改基础设置", "项目模块修改，pullRequestEnabled: false，讨论: true", "新建webhook: http://127.0.0.1:9/hook", "删除webhook"),
                page.getData().stream().map(AuditLog::getDescription).collect(Collectors.toSet()));
        AuditLog first = page.getData().stream().filter(l -> "修改基础设置".equals(l.getDescription())).findFirst().get();
        assertEquals("项目信息", first.getModule());
        // The operator id is stored as the decimal string of the user's numeric id.
        assertEquals(String.valueOf(user.getId()), first.getOperatorId());
        logs.setModule("WebHook");
        // Filtering by the WebHook module leaves 2 entries: the hook creation and the hook
        // removal.
        assertEquals(2, ((PaginatedResponse<AuditLog>) librarySet.getLogs(logs).getData()).getTotal());

        ProjectProtectTagRequest tag = new ProjectProtectTagRequest();
        tag.setProjectId(id);
        tag.setTagName("release");
        // The access level is given by name. GitLab stores it as the numeric level, and the check
        // below expects "developer" to become 30.
        tag.setCreateAccessLevel("developer");
        assertEquals("release", ((ProtectedTag) librarySet.protectTag(tag, http()).getData()).getName());
        assertEquals(30, FactoryCollection.gitlabApi(domain.getId()).getTagsApi().getProtectedTag(project.getGitlabProjectId(), "release")
                .getCreateAccessLevels().get(0).getAccess_level().value);
    }

    @Test
    void pullRequestSettingsOfAProjectWithoutSettingsYet() throws Exception {
        String id = new LibraryProjects(context, user, domain.getId()).create(1).getId();
        // The service is called through the base class's request helper on a project with no
        // setting row yet. The result must still hold a mergeMethod key.
        Map<String, Object> settings = request(() -> projectSetService.getPullRequestSet(id));
        assertTrue(settings.containsKey("mergeMethod"));
    }

    private Map<Long, Integer> members(String projectId) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) datasetSet.getMembers(projectId).getData();
        // Maps each member's id to its access level. Collectors.toMap throws IllegalStateException
        // on a duplicate id, and the casts fail if the map holds other types.
        return list.stream().collect(Collectors.toMap(m -> (Long) m.get("id"), m -> (Integer) m.get("accessLevel")));
    }

    @Test
    void datasetMembersAndPath() throws Exception {
        LibraryProjects maker = new LibraryProjects(context, user, domain.getId());
        GitlabProjectEntity project = maker.create(2);
        // The second project exists only so that its path is already taken when the first tries to
        // move onto it.
        GitlabProjectEntity taken = maker.create(2);
        String id = project.getId();
        // another platform user, known to GitLab and to the platform
        String name = "other-" + UUID.randomUUID().toString().substring(0, 8);
        User other = gitlabApiService.createUser(name, null, name);
        // The user is also recorded as a platform GitLab user in this domain, so that adding a
        // member by identifier can resolve the name.
        gitlabUsers.save(GitlabUserEntity.builder().username(name).gitlabUserId(other.getId())
                .domainId(domain.getId()).build());

        ProjectMemberAddRequest add = new ProjectMemberAddRequest();
        add.setProjectId(id);
        add.setIdentifier(name);
        // 30 is the same numeric level that "developer" became for the protected tag above.
        add.setAccessLevel(30);
        assertEquals(R.SUCCESS, datasetSet.addMember(add, http()).getCode());
        assertEquals(30, members(id).get(other.getId()));
        ProjectMemberUpdateRequest update = new ProjectMemberUpdateRequest();
        update.setProjectId(id);
        update.setUserId(other.getId());
        update.setAccessLevel(50);
        // An out-of-range level is reported in the response message rather than thrown, unlike the
        // refused path change below. 40 is accepted, and the listing then shows it.
        assertEquals("无效的权限级别", datasetSet.updateMember(update, http()).getMsg());
        update.setAccessLevel(40);
        assertEquals(R.SUCCESS, datasetSet.updateMember(update, http()).getCode());
        assertEquals(40, members(id).get(other.getId()));
        assertEquals(R.SUCCESS, datasetSet.removeMember(id, other.getId(), http()).getCode());
        assertFalse(members(id).containsKey(other.getId()));

        UpdateProjectPathRequest path = new UpdateProjectPathRequest();
        path.setProjectId(id);
        path.setPath(taken.getModelName());
        // The path of the second project is occupied, so the change is refused with a
        // BusinessException.
        BusinessException refused = assertThrows(BusinessException.class, () -> datasetSet.changePath(path, http()));
        assertEquals("路径已被占用或无效", refused.getMessage());
        // the refused call leaves nothing in the session: the next audited call is logged as itself
        ProjectLfsUpdateRequest lfs = new ProjectLfsUpdateRequest();
        lfs.setProjectId(id);
        // With no flag set on the request, LFS ends up disabled on the GitLab project, as the next
        // check reads back.
        assertEquals(R.SUCCESS, datasetSet.updateLfs(lfs, http()).getCode());
        assertFalse(FactoryCollection.gitlabApi(domain.getId()).getProjectApi().getProject(project.getGitlabProjectId()).getLfsEnabled());
        ProjectAuditLogsRequest logs = new ProjectAuditLogsRequest();
        logs.setProjectId(id);
        logs.setModule("仓库设置");
        // An exact list is compared, so this module must hold only the LFS entry for this project.
        assertEquals(List.of("更新LFS设置"), ((PaginatedResponse<AuditLog>) datasetSet.getLogs(logs).getData()).getData().stream()
                .map(AuditLog::getDescription).collect(Collectors.toList()));
        // Appending a suffix to the occupied path gives a free one, so this change goes through.
        path.setPath(taken.getModelName() + "-moved");
        assertEquals(R.SUCCESS, datasetSet.changePath(path, http()).getCode());
        // The stored path is the new name under the user's dataset namespace. The stored web URL
        // must equal GitLab's own and end with the new name.
        assertEquals(USERNAME + "-dataset/" + taken.getModelName() + "-moved", projects.findOne(id).getProjectPath());
        assertEquals(FactoryCollection.gitlabApi(domain.getId()).getProjectApi().getProject(project.getGitlabProjectId()).getWebUrl(),
                projects.findOne(id).getProjectWebUrl());
        assertTrue(projects.findOne(id).getProjectWebUrl().endsWith("/" + taken.getModelName() + "-moved"));
    }
}
