/*
 * Serves the REST endpoints behind the settings pages of a model library project whose repository
 * lives in GitLab: basic info and modules, path, archiving and deletion, members, share requests
 * and invitation links, repository, LFS and commit settings, push mirrors, protected branches and
 * tags, webhooks, audit logs and merge request rules. Handlers hold no state of their own; they
 * unpack the request, call ProjectSetService (and, for a few lookups, GitlabUserService or the
 * invitation repository), and wrap the outcome in R.ok or R.fail. Most handlers marked with
 * AuditLogAnnotation also write "projectId", sometimes "detailMsg", and on success "success" into
 * the HTTP session. GitLab failures are handled per handler: some let GitLabApiException escape,
 * some log it and answer with a failure, and some print it and fall through.
 */
package com.lannetra.server.controller;

import com.lannetra.server.aop.AuditLogAnnotation;
import com.lannetra.server.dao.ProjectInvitationRepository;
import com.lannetra.server.entity.AuditLog;
import com.lannetra.server.entity.GitlabUserEntity;
import com.lannetra.server.entity.ProjectInvitationEntity;
import com.lannetra.server.enums.CommonEnum;
import com.lannetra.server.request.ProjectAuditLogsRequest;
import com.lannetra.server.request.ProjectCommitsRequest;
import com.lannetra.server.request.ProjectInvitationCreateRequest;
import com.lannetra.server.request.ProjectInvitationUpdateRequest;
import com.lannetra.server.request.ProjectLfsUpdateRequest;
import com.lannetra.server.request.ProjectMemberAddRequest;
import com.lannetra.server.request.ProjectMemberSearchRequest;
import com.lannetra.server.request.ProjectMemberShareRequest;
import com.lannetra.server.request.ProjectMemberUpdateRequest;
import com.lannetra.server.request.ProjectMergeChecksRequest;
import com.lannetra.server.request.ProjectMergeMethodRequest;
import com.lannetra.server.request.ProjectMirroringRepositoriesRequest;
import com.lannetra.server.request.ProjectProtectBranchRequest;
import com.lannetra.server.request.ProjectProtectTagRequest;
import com.lannetra.server.request.ProjectPullRequestsRequest;
import com.lannetra.server.request.ProjectRepoUpdateRequest;
import com.lannetra.server.request.ProjectValidateBranchRequest;
import com.lannetra.server.request.ProjectValidateTagRequest;
import com.lannetra.server.request.ProjectWebhookCreateRequest;
import com.lannetra.server.request.ProjectWebhookUpdateRequest;
import com.lannetra.server.request.UpdateProjectArchiveRequest;
import com.lannetra.server.request.UpdateProjectBasicRequest;
import com.lannetra.server.request.UpdateProjectItemRequest;
import com.lannetra.server.request.UpdateProjectModuleRequest;
import com.lannetra.server.request.UpdateProjectPathRequest;
import com.lannetra.server.response.PaginatedResponse;
import com.lannetra.server.response.R;
import com.lannetra.server.service.GitlabUserService;
import com.lannetra.server.service.ProjectSetService;
import com.lannetra.server.vo.GitLibraryShareEntityVo;
import com.lannetra.server.vo.ProjectMembersVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;
import io.swagger.v3.oas.annotations.Operation;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.ProjectHook;
import org.gitlab4j.api.models.ProtectedBranch;
import org.gitlab4j.api.models.ProtectedTag;
import org.gitlab4j.api.models.RemoteMirror;
import org.gitlab4j.api.models.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every route sits under /user/modellibrary/set and returns the R wrapper. A method's Java name
 * does not have to be unique, because Spring binds each handler through its mapping annotation.
 */
@Api(value = "用户端-模型库-模型设置")
@RestController
@RequestMapping("/user/modellibrary/set")
public class User_ModelLibrarySetController {

    /**
     * Only createInvitation, getValidationExamples, getRemoteMirrors, getProtectBranchs and
     * getProtectTags log through this logger; the other catch blocks print the stack trace
     * instead.
     */
    private static final Logger log = LoggerFactory.getLogger(User_ModelLibrarySetController.class);

    /**
     * Handles every GitLab and project operation in this controller, including members,
     * invitations, mirrors, hooks and audit log queries.
     */
    @Autowired
    private ProjectSetService projectSetService;

    /**
     * Used only by revokeInvitation, which loads the invitation to find which project it belongs
     * to.
     */
    @Autowired
    private ProjectInvitationRepository invitationRepository;

    /**
     * Used by removeMember and updateMember to turn a GitLab user id into a username for the
     * session's detailMsg text.
     */
    @Autowired
    private GitlabUserService gitlabUserService;

    /**
     * This is a read served over POST. The path id is passed to the service as a string without
     * parsing, and the service result is returned as is.
     */
    @PostMapping("/basic/{id}")
    @Operation(summary = "基础设置")
    public R getBasic(@PathVariable String id) {
        return R.ok(projectSetService.getBasic(id));
    }

    /**
     * Updates the description and web URL in one service call. A GitLabApiException from the
     * service is not caught here and reaches Spring's exception handling.
     */
    @PostMapping("/basic/update")
    @Operation(summary = "基础设置修改")
    @AuditLogAnnotation(operationType = "UPDATE", module = "项目信息", description = "修改基础设置")
    public R basicUpdate(@RequestBody @Validated UpdateProjectBasicRequest request, HttpServletRequest httpServletRequest) throws GitLabApiException {
        // The project id goes into the session before the update runs, so it is present whether
        // the update succeeds or fails; "success" is written only on the true branch.
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        boolean result = projectSetService.updateProjectBasic(request.getProjectId(), request.getDescription(), request.getProjectWebUrl());
        if (result) {
            session.setAttribute("success", true);
            return R.ok("基础设置修改成功");
        }
        return R.fail("基础设置修改失败");
    }

    /**
     * Turns the pull request and discussion modules on or off for a project. No checked exception
     * is declared, so the service call is expected to handle GitLab errors itself.
     */
    @PostMapping("/basic/module/update")
    @Operation(summary = "基础设置-项目模块修改")
    @AuditLogAnnotation(operationType = "UPDATE", module = "项目信息", description = "项目模块修改")
    public R moduleUpdate(@RequestBody @Validated UpdateProjectModuleRequest request, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        // The detail text is built from the requested flags before the service runs, so it records
        // what was asked for, not what was applied; a null flag appears as the word null.
        session.setAttribute("detailMsg", "项目模块修改，pullRequestEnabled: " + request.getPullRequestEnabled() + "，讨论: " + request.getDiscussEnabled());
        boolean result = projectSetService.updateProjectModule(request.getProjectId(), request.getPullRequestEnabled(), request.getDiscussEnabled());
        if (result) {
            session.setAttribute("success", true);
            return R.ok("项目模块修改成功");
        }
        return R.fail("项目模块修改失败");
    }

    /**
     * Changes the default branch and the visibility flag in one call. This handler writes
     * projectId and detailMsg to the session but never writes "success".
     */
    @PostMapping("/item/update")
    @Operation(summary = "基础设置-项目设置修改（默认分支，可见性）")
    @AuditLogAnnotation(operationType = "UPDATE", module = "权限", description = "项目设置修改")
    public R itemUpdate(@RequestBody @Validated UpdateProjectItemRequest request, HttpServletRequest httpServletRequest) throws GitLabApiException {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        session.setAttribute("detailMsg", "项目设置修改，默认分支改为: " + request.getBranch() + "，项目公开: " + request.getPublicFlag());
        boolean result = projectSetService.updateProjectItem(request.getProjectId(), request.getBranch(), request.getPublicFlag());
        if (result) {
            return R.ok("项目设置修改成功");
        }
        return R.fail("项目设置修改失败");
    }

    /**
     * Renames the project path. The service answers with a map carrying "code" and "msg" instead
     * of a boolean.
     */
    @PostMapping("/path/change")
    @Operation(summary = "高级设置-更改路径")
    @AuditLogAnnotation(operationType = "UPDATE", module = "修改项目名和路径", description = "更改路径")
    public R changePath(@RequestBody @Validated UpdateProjectPathRequest request, HttpServletRequest httpServletRequest) throws GitLabApiException {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        session.setAttribute("detailMsg", "更改路径为: " + request.getPath());
        Map<String, Object> stringObjectMap = projectSetService.updateProjectPath(request.getProjectId(), request.getPath());
        // equals(200) autoboxes to an Integer, so only an Integer code of 200 counts as success; a
        // Long 200 or the string "200" takes the failure branch. The null checks keep a missing
        // map or code out of the success branch.
        if (stringObjectMap != null && stringObjectMap.get("code") != null && stringObjectMap.get("code").equals(200)) {
            session.setAttribute("success", true);
            return R.ok(stringObjectMap);
        }
        // On the failure branch the map's "msg" text is passed straight to the client as the error
        // message.
        return R.fail(stringObjectMap.get("msg").toString());
    }

    /**
     * This handler shares the name changePath with the path handler but takes a different request
     * type, and it is reached through /archive. The archive flag from the body is forwarded
     * unchanged.
     */
    @PostMapping("/archive")
    @Operation(summary = "项目归档")
    @AuditLogAnnotation(operationType = "UPDATE", module = "项目信息", description = "项目归档")
    public R changePath(@RequestBody @Validated UpdateProjectArchiveRequest request, HttpServletRequest httpServletRequest) throws GitLabApiException {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        boolean result = projectSetService.updateProjectArchive(request.getProjectId(), request.getArchive());
        if (result) {
            session.setAttribute("success", true);
            return R.ok("项目归档修改成功");
        }
        return R.fail("项目归档修改失败");
    }

    /**
     * Deletes the project named by the path id. The id is stored in the session before the delete,
     * so it stays available after the project is gone.
     */
    @PostMapping("/remove/{id}")
    @Operation(summary = "删除项目")
    @AuditLogAnnotation(operationType = "DELETE", module = "项目信息", description = "删除项目")
    public R removeProject(@PathVariable String id, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", id);
        boolean result = projectSetService.removeProject(id);
        if (result) {
            session.setAttribute("success", true);
            return R.ok("项目删除成功");
        }
        return R.fail("项目删除失败");
    }

    /**
     * Searches GitLab users who could be invited to the project, paging with page and perPage. It
     * reads only, so it writes nothing to the session and has no audit annotation.
     */
    @PostMapping("/members")
    @Operation(summary = "项目成员-邀请用户列表")
    public R addMember(@RequestBody @Validated ProjectMemberSearchRequest request) {
        List<User> users = projectSetService.searchGitLabUsers(
                request.getProjectId(),
                request.getSearch(),
                request.getPage(),
                request.getPerPage()
        );
        return R.ok(users);
    }

    /**
     * Adds a member by identifier and access level. The map it returns follows the same code and
     * msg convention as changePath.
     */
    @PostMapping("/member/add")
    @Operation(summary = "项目成员-添加")
    @AuditLogAnnotation(operationType = "CREATE", module = "成员权限", description = "添加项目成员")
    public R addMember(@RequestBody @Validated ProjectMemberAddRequest request, HttpServletRequest httpServletRequest) throws GitLabApiException {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        Map<String, Object> addProjectMember = projectSetService.addProjectMember(
                request.getProjectId(),
                request.getIdentifier(),
                request.getAccessLevel()
        );
        // The same Integer-200 rule applies here. There is no null check on the map itself, so the
        // service must always return one.
        if (addProjectMember.get("code") != null && addProjectMember.get("code").equals(200)) {
            session.setAttribute("success", true);
            return R.ok(addProjectMember);
        }
        return R.fail(addProjectMember.get("msg").toString());
    }

    @PostMapping("/member/{projectId}/share")
    @Operation(summary = "项目成员-分享审核")
    public R<List<String>> doShare(@RequestBody ProjectMemberShareRequest request, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        List<String> message = projectSetService.doShareProject(request.getProjectId(), request.getShares());
        return R.ok(message);
    }

    /**
     * Builds the member page from two service calls: the current members and the share requests
     * still in the APPLY_PENDING state. No session or audit data is involved.
     */
    @GetMapping("/member/{projectId}/members")
    @Operation(summary = "获取项目成员列表")
    public R<ProjectMembersVo> getMembers(@PathVariable String projectId) {
        // 获取项目成员
        List<Map<String, Object>> members = projectSetService.getProjectMembers(projectId, false);

        // 获取待审核的用户
        List<GitLibraryShareEntityVo> shares = projectSetService.listProjectShare(projectId, CommonEnum.APPLY_PENDING.getCode());

        // The view object only bundles the two lists; each list comes straight from its own call,
        // without merging or filtering.
        ProjectMembersVo vo = new ProjectMembersVo();
        vo.setMembers(members);
        vo.setShares(shares);

        return R.ok(vo);
    }

    /**
     * Removes one GitLab user, given by numeric id, from the project.
     */
    @PostMapping("/member/{projectId}/members/{userId}")
    @Operation(summary = "移除项目成员")
    @AuditLogAnnotation(operationType = "DELETE", module = "成员权限", description = "移除项目成员")
    public R removeMember(@PathVariable String projectId, @PathVariable Long userId, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", projectId);
        // The username is looked up before the removal so the detail text can name the user by
        // name, not by numeric id.
        GitlabUserEntity gitlabUser = gitlabUserService.getByGitlabUserId(userId);
        session.setAttribute("detailMsg", "移除项目成员: " + gitlabUser.getUsername());

        boolean success = projectSetService.removeProjectMember(projectId, userId);

        if (success) {
            session.setAttribute("success", true);
            return R.ok("移除项目成员成功");
        }
        return R.fail("移除项目成员失败");
    }

    /**
     * Changes a member's role by removing and then re-adding the member, because the service
     * offers no direct role update here.
     */
    @PostMapping("/member/update")
    @Operation(summary = "修改项目成员权限")
    @AuditLogAnnotation(operationType = "UPDATE", module = "成员权限", description = "修改项目成员权限")
    public R updateMember(@RequestBody @Validated ProjectMemberUpdateRequest request, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        // 获取权限级别的描述性文本用于日志记录
        String accessLevelName;
        // Only the four GitLab access levels 10, 20, 30 and 40 are accepted. For example, 30 gives
        // the label 开发者Developer, while 50 or 0 returns the invalid-level failure before any
        // GitLab call.
        switch (request.getAccessLevel()) {
            case 10:
                accessLevelName = "访客Guest";
                break;
            case 20:
                accessLevelName = "报告者Reporter";
                break;
            case 30:
                accessLevelName = "开发者Developer";
                break;
            case 40:
                accessLevelName = "维护者Maintainer";
                break;
            default:
                return R.fail("无效的权限级别");
        }
        // The detail text is written before membership changes, so it is recorded even if the
        // re-add that follows fails.
        GitlabUserEntity gitlabUser = gitlabUserService.getByGitlabUserId(request.getUserId());
        session.setAttribute("detailMsg", "修改项目成员" + gitlabUser.getUsername() + "权限为: " + accessLevelName);
        // 先删除原有权限
        projectSetService.updateRemoveProjectMember(request.getProjectId(), request.getUserId());
        // 重新添加用户权限
        User user = projectSetService.getUserById(request.getUserId());
        // The user is fetched again by id after the removal because addProjectMemberAnyway takes a
        // username, not an id.
        Map<String, Object> result = projectSetService.addProjectMemberAnyway(request.getProjectId(), user.getUsername(), request.getAccessLevel());

        // Converting through String and Integer.valueOf accepts a code that arrives as an Integer,
        // a Long or the text "200". The != compares an unboxed int, so the check is by value; a
        // missing code becomes the text null, fails to parse and throws.
        if (Integer.valueOf(String.valueOf(result.get("code"))) != 200) {
            return R.fail("修改成员权限失败");
        }
        return R.ok();
    }

    /**
     * Creates an invitation link with an access level, a usage limit, an expiry date and remarks.
     * A null expiry date is passed to the service unchanged.
     */
    @PostMapping("/invitations")
    @Operation(summary = "创建邀请链接")
    @AuditLogAnnotation(operationType = "CREATE", module = "成员权限", description = "创建邀请链接")
    public R createInvitation(@RequestBody @Validated ProjectInvitationCreateRequest request, HttpServletRequest httpServletRequest) {

        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        // 调整 expiresAt 为当前天 23:59:59
        Date expiresAt = request.getExpiresAt();
        if (expiresAt != null) {
            // The calendar day is taken in the JVM default time zone, so the same instant can fall
            // on different days on servers set to different zones.
            LocalDateTime originalDateTime = expiresAt.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            // Any time of day moves to the last second of that local day; for example, 09:30
            // becomes 23:59:59 on the same day, with zero nanoseconds.
            LocalDateTime endOfDayDateTime = originalDateTime.toLocalDate().atTime(LocalTime.of(23, 59, 59, 0));
            // The local end-of-day time is turned back into an instant in the same default zone,
            // so it matches the day computed above.
            expiresAt = Date.from(endOfDayDateTime.atZone(ZoneId.systemDefault()).toInstant());
        }
        Map<String, Object> result = null;
        // A GitLabApiException here is logged and returned as a generic failure, so the client
        // never sees the GitLab error text.
        try {
            result = projectSetService.createInvitationLink(
                    request.getProjectId(),
                    request.getAccessLevel(),
                    request.getMaxUses(),
                    expiresAt,
                    request.getRemarks()
            );
        } catch (GitLabApiException e) {
            log.error("创建邀请链接失败", e);
            return R.fail("创建邀请链接失败");
        }
        // The result is taken as non-null because the only path that leaves it null returns inside
        // the catch; success needs an Integer code of 200, as in changePath.
        if (result.get("code") != null && result.get("code").equals(200)) {
            session.setAttribute("success", true);
            return R.ok(result);
        }
        return R.fail(result.get("msg").toString());

    }

    /**
     * Hands the whole request body and the servlet request to the service and returns a bare R.ok
     * whenever the service returns without throwing. This handler writes nothing to the session
     * itself.
     */
    @PostMapping("/invitations/update")
    @Operation(summary = "修改邀请链接")
    @AuditLogAnnotation(operationType = "UPDATE", module = "成员权限", description = "修改邀请链接")
    public R updateInvitation(@RequestBody @Validated ProjectInvitationUpdateRequest request, HttpServletRequest httpServletRequest) {
        // 调整 expiresAt 为当前天 23:59:59
        Date expiresAt = request.getExpiresAt();
        if (expiresAt != null) {
            LocalDateTime originalDateTime = expiresAt.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime endOfDayDateTime = originalDateTime.toLocalDate().atTime(LocalTime.of(23, 59, 59, 0));
            expiresAt = Date.from(endOfDayDateTime.atZone(ZoneId.systemDefault()).toInstant());
        }
        projectSetService.updateInvitationLink(request, httpServletRequest);
        return R.ok();
    }

    /**
     * Checks an invitation code without joining. The servlet request is passed to the service, and
     * the service's map is always wrapped in R.ok, so any invalid state has to be read from the
     * map.
     */
    @GetMapping("/invitation/validate/{code}")
    @Operation(summary = "验证邀请链接")
    public R validateInvitation(@PathVariable String code, HttpServletRequest request) {
        Map<String, Object> result = projectSetService.validateInvitation(code, request);
        return R.ok(result);
    }

    /**
     * Joins the project through an invitation code. The result map is always wrapped in R.ok, so
     * the client must read the outcome from the map's contents.
     */
    @PostMapping("/invitation/accept/{code}")
    @Operation(summary = "接受邀请（加入项目）")
    @AuditLogAnnotation(operationType = "CREATE", module = "成员权限", description = "接受邀请加入项目")
    public R acceptInvitation(@PathVariable String code,
                              HttpServletRequest request, HttpServletRequest httpServletRequest) {
        Map<String, Object> result = projectSetService.acceptInvitation(code, request);
        return R.ok(result);
    }

    /**
     * Lists the invitation links, optionally narrowed to one project and to a status code. The
     * status meanings are given in the parameter's description, and a null status asks for the
     * valid ones.
     */
    @GetMapping("/invitation/list")
    @Operation(summary = "获取用户的邀请链接列表")
    public R getUserInvitations(@RequestParam(required = false) String projectId, @ApiParam("-1所有，0未使用，1已使用，2已过期，3已撤销，null有效的") @RequestParam(required = false) Integer status, HttpServletRequest httpServletRequest) {
        List<Map<String, Object>> invitations = projectSetService.getUserInvitations(projectId, status);
        return R.ok(invitations);
    }

    /**
     * Revokes an invitation link given by its id.
     */
    @PostMapping("/invitation/revoke/{id}")
    @Operation(summary = "删除邀请链接")
    @AuditLogAnnotation(operationType = "DELETE", module = "成员权限", description = "删除邀请链接")
    public R revokeInvitation(@PathVariable String id, HttpServletRequest httpServletRequest) {
        // The invitation is loaded before the revoke so its project id can be stored in the
        // session; the session gets no project id from the path.
        ProjectInvitationEntity invitation = invitationRepository.findOne(id);
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", invitation.getProjectId());
        boolean success = projectSetService.revokeInvitation(id);
        if (success) {
            session.setAttribute("success", true);
            return R.ok("删除邀请链接成功");
        }
        return R.fail("删除邀请链接失败");
    }

    /**
     * Returns the usage records of one invitation link as the service builds them, without any
     * session or audit step.
     */
    @GetMapping("/invitation/{id}/usage")
    @Operation(summary = "获取邀请链接使用记录")
    public R getInvitationUsage(@PathVariable String id, HttpServletRequest httpServletRequest) {
        List<Map<String, Object>> usage = projectSetService.getInvitationUsage(id);
        return R.ok(usage);
    }

    /**
     * Reads the repository settings map. On a GitLabApiException the trace is printed and the
     * response is still R.ok with null data, so callers have to treat null data as a failed read.
     */
    @GetMapping("/repo/{projectId}")
    @Operation(summary = "获取仓库设置")
    public R getSettings(@PathVariable String projectId, HttpServletRequest httpServletRequest) {
        Map<String, Object> settings = null;
        try {
            settings = projectSetService.getProjectSettings(projectId);
        } catch (GitLabApiException e) {
            e.printStackTrace();
        }
        return R.ok(settings);
    }

    /**
     * Applies the repository settings in the request body.
     */
    @PostMapping("/repo/update")
    @Operation(summary = "更新仓库设置（应用GPG签名校验设置 未完成）")
    @AuditLogAnnotation(operationType = "UPDATE", module = "仓库设置", description = "更新仓库设置")
    public R updateSettings(@RequestBody @Validated ProjectRepoUpdateRequest request, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        // Starts as false so that a caught GitLabApiException leads to the failure response.
        boolean success = false;
        try {
            success = projectSetService.updateProjectSettings(request);
        } catch (GitLabApiException e) {
            e.printStackTrace();
        }
        if (success) {
            session.setAttribute("success", true);
            return R.ok("更新成功");
        }
        return R.fail("更新失败");
    }

    /**
     * Checks a candidate branch name against the project's naming rule and returns the verdict as
     * data, not as a failure.
     */
    @PostMapping("/repo/validate/branch")
    @Operation(summary = "验证分支名是否符合规则")
    public R validateBranchName(@RequestBody @Validated ProjectValidateBranchRequest request) {
        String branchName = request.getBranchName();
        // StringUtils.isBlank treats null, "" and whitespace-only names such as "  " as blank, and
        // returns a failure without calling the service.
        if (StringUtils.isBlank(branchName)) {
            return R.fail("分支名不能为空");
        }

        // The map always holds isValid and echoes the name back; "message" is added only when the
        // name is rejected.
        boolean isValid = projectSetService.validateBranchName(request.getProjectId(), branchName);
        Map<String, Object> result = new HashMap<>();
        result.put("isValid", isValid);
        result.put("branchName", branchName);

        if (!isValid) {
            result.put("message", "分支名不符合命名规则");
        }

        return R.ok(result);
    }

    /**
     * Works the same way as the branch check, but for tag names and the project's tag naming rule.
     */
    @PostMapping("/repo/validate/tag")
    @Operation(summary = "验证Tag名是否符合规则")
    public R validateTagName(@RequestBody @Validated ProjectValidateTagRequest request) {
        String tagName = request.getTagName();
        if (StringUtils.isBlank(tagName)) {
            return R.fail("Tag名不能为空");
        }

        boolean isValid = projectSetService.validateTagName(request.getProjectId(), tagName);
        Map<String, Object> result = new HashMap<>();
        result.put("isValid", isValid);
        result.put("tagName", tagName);

        if (!isValid) {
            result.put("message", "Tag名不符合命名规则");
        }

        return R.ok(result);
    }

    /**
     * Builds a two-key map from two separate service calls, one answering whether developers may
     * create branches and one whether they may create tags.
     */
    @GetMapping("/repo/{projectId}/check/permissions")
    @Operation(summary = "检查开发者权限")
    public R checkDeveloperPermissions(@PathVariable String projectId) {
        Map<String, Object> permissions = new HashMap<>();
        permissions.put("canCreateBranch", projectSetService.canDeveloperCreateBranch(projectId));
        permissions.put("canCreateTag", projectSetService.canDeveloperCreateTag(projectId));
        return R.ok(permissions);
    }

    /**
     * Returns fixed help data: sample branch and tag patterns and a short regex cheat sheet.
     * Nothing depends on the request or the project.
     */
    @GetMapping("/repo/validate/examples")
    @Operation(summary = "获取验证规则示例")
    public R getValidationExamples() {
        try {
            Map<String, Object> examples = new HashMap<>();

            // 分支名验证示例
            List<Map<String, String>> branchExamples = new ArrayList<>();
            Map<String, String> example1 = new HashMap<>();
            example1.put("pattern", "feature/.*");
            example1.put("description", "feature/开头，如 feature/login-page");
            branchExamples.add(example1);

            Map<String, String> example2 = new HashMap<>();
            // The Java escapes leave the pattern as hotfix/[0-9]+\.[0-9]+\.[0-9]+ on the wire,
            // which matches hotfix/1.2.3 but not hotfix/1.2.
            example2.put("pattern", "hotfix/[0-9]+\\.[0-9]+\\.[0-9]+");
            example2.put("description", "hotfix/版本号，如 hotfix/1.2.3");
            branchExamples.add(example2);

            Map<String, String> example3 = new HashMap<>();
            example3.put("pattern", "^[a-z0-9\\-]+$");
            example3.put("description", "小写字母、数字和连字符");
            branchExamples.add(example3);

            examples.put("branchExamples", branchExamples);

            // Tag名验证示例
            List<Map<String, String>> tagExamples = new ArrayList<>();
            Map<String, String> tagExample1 = new HashMap<>();
            tagExample1.put("pattern", "v\\d+\\.\\d+\\.\\d+");
            tagExample1.put("description", "语义化版本，如 v1.0.0");
            tagExamples.add(tagExample1);

            Map<String, String> tagExample2 = new HashMap<>();
            // \d{8} requires exactly eight digits after release-, so release-1234567 with seven
            // digits does not match.
            tagExample2.put("pattern", "release-\\d{8}");
            tagExample2.put("description", "release-日期，如 release-20231201");
            tagExamples.add(tagExample2);

            examples.put("tagExamples", tagExamples);

            // 正则表达式语法说明
            Map<String, String> regexSyntax = new HashMap<>();
            regexSyntax.put("^", "匹配字符串开头");
            regexSyntax.put("$", "匹配字符串结尾");
            regexSyntax.put(".", "匹配任意单个字符");
            regexSyntax.put(".*", "匹配任意多个字符");
            regexSyntax.put("[a-z]", "匹配小写字母");
            regexSyntax.put("[A-Z]", "匹配大写字母");
            regexSyntax.put("[0-9]", "匹配数字");
            regexSyntax.put("\\d", "匹配数字（等价于[0-9]）");
            regexSyntax.put("\\w", "匹配字母、数字、下划线");
            regexSyntax.put("+", "匹配前一个字符1次或多次");
            regexSyntax.put("*", "匹配前一个字符0次或多次");
            regexSyntax.put("?", "匹配前一个字符0次或1次");
            regexSyntax.put("{n}", "匹配前一个字符n次");
            regexSyntax.put("{n,}", "匹配前一个字符至少n次");
            regexSyntax.put("{n,m}", "匹配前一个字符n到m次");

            examples.put("regexSyntax", regexSyntax);

            return R.ok(examples);
        } catch (Exception e) {
            log.error("获取验证规则示例失败", e);
            return R.fail("获取验证规则示例失败");
        }
    }

    /**
     * Updates the project's LFS setting. A caught GitLabApiException is printed, and the handler
     * then returns the failure message.
     */
    @PostMapping("/lfs/update")
    @Operation(summary = "更新LFS设置（未完成）")
    @AuditLogAnnotation(operationType = "UPDATE", module = "仓库设置", description = "更新LFS设置")
    public R updateLfs(@RequestBody @Validated ProjectLfsUpdateRequest request, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        boolean success = false;
        try {
            success = projectSetService.updateLfs(request);
        } catch (GitLabApiException e) {
            e.printStackTrace();
        }
        if (success) {
            session.setAttribute("success", true);
            return R.ok("更新LFS设置成功");
        }
        return R.fail("更新LFS设置失败");
    }

    /**
     * Catches any Exception, logs it and adds its message to the failure text sent to the client.
     */
    @GetMapping("/{projectId}/mirrors")
    @Operation(summary = "获取推送镜像列表")
    public R getRemoteMirrors(@PathVariable String projectId) {
        try {
            List<RemoteMirror> mirrors = projectSetService.getRemoteMirrors(projectId);
            return R.ok(mirrors);
        } catch (Exception e) {
            log.error("获取推送镜像列表失败", e);
            return R.fail("获取失败: " + e.getMessage());
        }
    }

    /**
     * Creates a push mirror from the request and returns it; a null mirror from the service is
     * reported as a failure.
     */
    @PostMapping("/mirroring")
    @Operation(summary = "添加镜像")
    @AuditLogAnnotation(operationType = "CREATE", module = "仓库设置", description = "添加镜像")
    public R mirroringRepositories(@RequestBody @Validated ProjectMirroringRepositoriesRequest request, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        RemoteMirror mirror = projectSetService.mirroringRepositories(request);
        // "success" is written before the null check, so it is set even when no mirror comes back.
        session.setAttribute("success", true);
        if (mirror != null) {
            return R.ok(mirror);
        }
        return R.fail("添加镜像失败");
    }

    /**
     * Starts a sync of one push mirror. There is no audit annotation and no session write, and a
     * GitLabApiException is left to propagate.
     */
    @PostMapping("/{projectId}/mirrors/{mirrorId}/sync")
    @Operation(summary = "同步推送镜像（未完成）")
    public R triggerRemoteMirrorSync(@PathVariable String projectId, @PathVariable Long mirrorId) throws GitLabApiException {
        boolean success = projectSetService.triggerRemoteMirrorSync(projectId, mirrorId);

        if (success) {
            return R.ok("镜像同步已触发");
        }
        return R.fail("触发同步失败");
    }

    /**
     * Shares the path of the sync endpoint without the /sync suffix and deletes the mirror; GitLab
     * errors propagate the same way.
     */
    @PostMapping("/{projectId}/mirrors/{mirrorId}")
    @Operation(summary = "删除推送镜像")
    public R deleteRemoteMirror(@PathVariable String projectId, @PathVariable Long mirrorId) throws GitLabApiException {
        boolean success = projectSetService.deleteRemoteMirror(projectId, mirrorId);

        if (success) {
            return R.ok("推送镜像删除成功");
        }
        return R.fail("删除失败");
    }

    /**
     * Any exception while listing is logged with the project id and turned into a failure carrying
     * its message.
     */
    @GetMapping("/protect/branch/{projectId}")
    @Operation(summary = "保护分支列表")
    public R getProtectBranchs(@PathVariable String projectId) {
        try {
            List<ProtectedBranch> protectBranchs = projectSetService.getProtectBranchs(projectId);
            return R.ok(protectBranchs);
        } catch (Exception e) {
            log.error("获取保护分支列表失败，项目ID: {}", projectId, e);
            return R.fail("获取保护分支列表失败: " + e.getMessage());
        }
    }

    /**
     * Protects a branch as described in the request. "success" is set as soon as the service
     * returns; any exception it throws skips that write and propagates.
     */
    @PostMapping("/protect/branch")
    @Operation(summary = "保护分支")
    @AuditLogAnnotation(operationType = "CREATE", module = "保护分支", description = "保护分支")
    public R protectBranch(@RequestBody @Validated ProjectProtectBranchRequest request, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        ProtectedBranch protectedBranch = projectSetService.protectBranch(request);
        session.setAttribute("success", true);
        return R.ok(protectedBranch);
    }

    /**
     * The branch name comes from a single path segment. The service call runs before the session
     * writes, so an exception leaves no project id in the session.
     */
    @PostMapping("/protect/branch/{projectId}/remove/{branchName}")
    @Operation(summary = "删除保护分支")
    @AuditLogAnnotation(operationType = "DELETE", module = "保护分支", description = "删除保护分支")
    public R removeProtectBranch(@PathVariable String projectId, @PathVariable String branchName, HttpServletRequest httpServletRequest) {
        boolean success = projectSetService.removeProtectBranch(projectId, branchName);
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", projectId);
        if (success) {
            session.setAttribute("success", true);
            return R.ok("删除保护分支成功");
        }
        return R.fail("删除保护分支失败");
    }

    /**
     * Follows the same pattern as the protected branch list: log with the project id, then a
     * failure that includes the message.
     */
    @GetMapping("/protect/tag/{projectId}")
    @Operation(summary = "保护tag列表")
    public R getProtectTags(@PathVariable String projectId) {
        try {
            List<ProtectedTag> protectedTags = projectSetService.getProtectTags(projectId);
            return R.ok(protectedTags);
        } catch (Exception e) {
            log.error("获取保护tag列表失败，项目ID: {}", projectId, e);
            return R.fail("获取保护tag列表失败: " + e.getMessage());
        }
    }

    /**
     * Protects a tag as described in the request and flags success once the service returns, in
     * the same way as protectBranch.
     */
    @PostMapping("/protect/tag")
    @Operation(summary = "保护tag")
    @AuditLogAnnotation(operationType = "CREATE", module = "保护分支", description = "保护tag")
    public R protectTag(@RequestBody @Validated ProjectProtectTagRequest request, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        ProtectedTag protectedTag = projectSetService.protectTag(request);
        session.setAttribute("success", true);
        return R.ok(protectedTag);
    }

    /**
     * Unprotects a tag; here, unlike in removeProtectBranch, the project id is stored in the
     * session before the service call.
     */
    @PostMapping("/protect/tag/{projectId}/remove/{tagName}")
    @Operation(summary = "删除保护tag")
    @AuditLogAnnotation(operationType = "DELETE", module = "保护分支", description = "删除保护tag")
    public R removeProtectTag(@PathVariable String projectId, @PathVariable String tagName, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", projectId);
        boolean success = projectSetService.removeProtectTag(projectId, tagName);
        if (success) {
            session.setAttribute("success", true);
            return R.ok("删除保护tag成功");
        }
        return R.fail("删除保护tag失败");
    }

    /**
     * Lists the project's hooks. On a GitLabApiException the trace is printed and R.ok is returned
     * with null data.
     */
    @GetMapping("/webhook/{projectId}")
    @Operation(summary = "获取项目webhook")
    public R getWebhooks(@PathVariable String projectId) {
        List<ProjectHook> webhooks = null;
        try {
            webhooks = projectSetService.getWebhooks(projectId);
        } catch (GitLabApiException e) {
            e.printStackTrace();
        }
        return R.ok(webhooks);
    }

    /**
     * Creates a hook. The detail text records the target URL so the audit entry shows which
     * endpoint was added.
     */
    @PostMapping("/webhook/create")
    @Operation(summary = "新建webhook")
    @AuditLogAnnotation(operationType = "CREATE", module = "WebHook", description = "新建webhook")
    public R createWebhook(@RequestBody @Validated ProjectWebhookCreateRequest request, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        session.setAttribute("detailMsg", "新建webhook: " + request.getUrl());
        // The Boolean result is unboxed by the if, so the service has to return a non-null value.
        Boolean success = projectSetService.createWebhook(request);
        if (success) {
            session.setAttribute("success", true);
            return R.ok("新建webhook成功");
        }
        return R.fail("新建webhook失败");
    }

    /**
     * Updates an existing hook; the URL in the detail text is the new one from the request. The
     * default of false makes a caught GitLab error end in the failure response.
     */
    @PostMapping("/webhook/update")
    @Operation(summary = "修改webhook")
    @AuditLogAnnotation(operationType = "CREATE", module = "WebHook", description = "修改webhook")
    public R updateWebhook(@RequestBody @Validated ProjectWebhookUpdateRequest request, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        session.setAttribute("detailMsg", "修改webhook: " + request.getUrl());
        Boolean success = false;
        try {
            success = projectSetService.updateWebhook(request);
        } catch (GitLabApiException e) {
            e.printStackTrace();
        }
        if (success) {
            session.setAttribute("success", true);
            return R.ok("修改webhook成功");
        }
        return R.fail("修改webhook失败");
    }

    /**
     * Deletes a hook by its numeric id. The session gets the project id before the call but no
     * detailMsg.
     */
    @PostMapping("/webhook/{projectId}/remove/{hookId}")
    @Operation(summary = "删除webhook")
    @AuditLogAnnotation(operationType = "DELETE", module = "WebHook", description = "删除webhook")
    public R removeWebhook(@PathVariable String projectId, @PathVariable Long hookId, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", projectId);
        Boolean success = projectSetService.removeWebhook(projectId, hookId);
        if (success) {
            session.setAttribute("success", true);
            return R.ok("删除webhook成功");
        }
        return R.fail("删除webhook失败");
    }

    /**
     * Returns one page of audit log entries, filtered as the request describes, with the service's
     * paging wrapper passed through as is.
     */
    @PostMapping("/logs")
    @Operation(summary = "审计日志")
    public R getLogs(@RequestBody @Validated ProjectAuditLogsRequest request) {
        PaginatedResponse<AuditLog> logs = projectSetService.getAuditLogs(request);
        return R.ok(logs);
    }

    /**
     * Returns the list of log type names that clients can use as filters in the audit log query.
     */
    @GetMapping("/logs/types")
    @Operation(summary = "获取日志类型")
    public R getLogTypes() {
        List<String> logTypes = projectSetService.getLogTypes();
        return R.ok(logTypes);
    }

    /**
     * The Shiro permission check runs before the method body, and a caller without that permission
     * is rejected by Shiro. No other handler in this controller carries such a check.
     */
    @GetMapping("/pull/{projectId}")
    @RequiresPermissions("demo:test:selectPage")
    @Operation(summary = "获取Pull Requests设置")
    public R getPullRequestSet(@PathVariable String projectId) throws GitLabApiException {
        Map<String, Object> stringObjectMap = projectSetService.getPullRequestSet(projectId);
        return R.ok(stringObjectMap);
    }

    /**
     * Saves the pull request settings from the body. A caught GitLabApiException is printed and
     * ends in the failure message, because success stays false.
     */
    @PostMapping("/pull/requests")
    @Operation(summary = "Pull Requests设置（未完成）")
    @AuditLogAnnotation(operationType = "UPDATE", module = "Merge Requests", description = "Pull Requests设置")
    public R setPullRequests(@RequestBody @Validated ProjectPullRequestsRequest request, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        Boolean success = false;
        try {
            success = projectSetService.setPullRequests(request);
        } catch (GitLabApiException e) {
            e.printStackTrace();
        }
        if (success) {
            session.setAttribute("success", true);
            return R.ok("Pull Requests设置成功");
        }
        return R.fail("Pull Requests设置失败");
    }

    /**
     * Changes the merge method. It follows the same catch-then-fail flow as setPullRequests.
     */
    @PostMapping("/pull/merge/method")
    @Operation(summary = "修改合并模式（使用PR合入者/PR创建者生成Merge Commit未完成）")
    @AuditLogAnnotation(operationType = "UPDATE", module = "Merge Requests", description = "修改合并模式")
    public R mergeMethodUpdate(@RequestBody @Validated ProjectMergeMethodRequest request, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        Boolean success = false;
        try {
            success = projectSetService.mergeMethodUpdate(request);
        } catch (GitLabApiException e) {
            e.printStackTrace();
        }
        if (success) {
            session.setAttribute("success", true);
            return R.ok("修改合并模式成功");
        }
        return R.fail("修改合并模式失败");
    }

    /**
     * Changes the conditions a merge request must meet before it can be merged; GitLab errors are
     * printed and then reported as a failure.
     */
    @PostMapping("/pull/merge/checks")
    @Operation(summary = "修改合入条件")
    @AuditLogAnnotation(operationType = "UPDATE", module = "Merge Requests", description = "修改合入条件")
    public R mergeChecksUpdate(@RequestBody @Validated ProjectMergeChecksRequest request, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        Boolean success = false;
        try {
            success = projectSetService.mergeChecksUpdate(request);
        } catch (GitLabApiException e) {
            e.printStackTrace();
        }
        if (success) {
            session.setAttribute("success", true);
            return R.ok("修改合入条件成功");
        }
        return R.fail("修改合入条件失败");
    }

    /**
     * Updates the commit settings from the request. As in the other Boolean handlers, success is
     * flagged in the session only when the service returns true.
     */
    @PostMapping("/commits")
    @Operation(summary = "修改提交设置（未完成）")
    @AuditLogAnnotation(operationType = "UPDATE", module = "仓库设置", description = "修改提交设置")
    public R setCommits(@RequestBody @Validated ProjectCommitsRequest request, HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        session.setAttribute("projectId", request.getProjectId());
        Boolean success = false;
        try {
            success = projectSetService.setCommits(request);
        } catch (GitLabApiException e) {
            e.printStackTrace();
        }
        if (success) {
            session.setAttribute("success", true);
            return R.ok("修改提交设置成功");
        }
        return R.fail("修改提交设置失败");
    }

}
