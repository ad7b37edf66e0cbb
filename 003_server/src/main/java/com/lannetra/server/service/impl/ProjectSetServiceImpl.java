/*
 * Links projects stored in the local database to their GitLab counterparts through gitlab4j, and
 * keeps extra project data locally alongside them. Most operations map the local string project id
 * to the GitLab numeric id and get a GitLab client from gitlabApiService, either from the caller's
 * token or from the no-argument client. They read the remote project, change fields and write it
 * back, and several first require the caller to hold maintainer level or higher among all project
 * members. Local rows hold per-project settings that mirror or extend GitLab options, invitation
 * links with use counts and status codes 0 to 3, and pending share requests. Audit logs come from
 * two places: the local audit table, queried with JPA specifications, and GitLab project events,
 * which are converted, filtered, sorted and paged in memory.
 */
package com.lannetra.server.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.AuditLogRepository;
import com.lannetra.server.dao.GitlabProjectEntityRepository;
import com.lannetra.server.dao.GitlabProjectSettingRepository;
import com.lannetra.server.dao.GitlabProjectShareEntityRepository;
import com.lannetra.server.dao.ProjectInvitationRepository;
import com.lannetra.server.dao.ProjectInvitationUsageRepository;
import com.lannetra.server.entity.AuditLog;
import com.lannetra.server.entity.GitLibraryShareEntity;
import com.lannetra.server.entity.GitlabProjectEntity;
import com.lannetra.server.entity.GitlabProjectSettingEntity;
import com.lannetra.server.entity.GitlabUserEntity;
import com.lannetra.server.entity.ProjectInvitationEntity;
import com.lannetra.server.entity.ProjectInvitationUsageEntity;
import com.lannetra.server.enums.CommonEnum;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.request.ProjectAuditLogsRequest;
import com.lannetra.server.request.ProjectCommitsRequest;
import com.lannetra.server.request.ProjectInvitationUpdateRequest;
import com.lannetra.server.request.ProjectLfsUpdateRequest;
import com.lannetra.server.request.ProjectLogsRequest;
import com.lannetra.server.request.ProjectMergeChecksRequest;
import com.lannetra.server.request.ProjectMergeMethodRequest;
import com.lannetra.server.request.ProjectMirroringRepositoriesRequest;
import com.lannetra.server.request.ProjectProtectBranchRequest;
import com.lannetra.server.request.ProjectProtectTagRequest;
import com.lannetra.server.request.ProjectPullRequestsRequest;
import com.lannetra.server.request.ProjectRepoUpdateRequest;
import com.lannetra.server.request.ProjectWebhookCreateRequest;
import com.lannetra.server.request.ProjectWebhookUpdateRequest;
import com.lannetra.server.response.AuditLogResponse;
import com.lannetra.server.response.GetGitlabProjectBasicByIdResponse;
import com.lannetra.server.response.PaginatedResponse;
import com.lannetra.server.service.ExtendedProjectApi;
import com.lannetra.server.service.GitlabApiService;
import com.lannetra.server.service.GitlabUserService;
import com.lannetra.server.service.ProjectSetService;
import com.lannetra.server.vo.GitLibraryShareEntityVo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.gitlab4j.api.Constants;
import org.gitlab4j.api.EventsApi;
import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.ProjectApi;
import org.gitlab4j.api.ProtectedBranchesApi;
import org.gitlab4j.api.RepositoryApi;
import org.gitlab4j.api.TagsApi;
import org.gitlab4j.api.UserApi;
import org.gitlab4j.api.models.AccessLevel;
import org.gitlab4j.api.models.Branch;
import org.gitlab4j.api.models.BranchAccessLevel;
import org.gitlab4j.api.models.Event;
import org.gitlab4j.api.models.Member;
import org.gitlab4j.api.models.Project;
import org.gitlab4j.api.models.ProjectHook;
import org.gitlab4j.api.models.ProtectedBranch;
import org.gitlab4j.api.models.ProtectedTag;
import org.gitlab4j.api.models.PushRules;
import org.gitlab4j.api.models.RemoteMirror;
import org.gitlab4j.api.models.User;
import org.gitlab4j.api.models.Visibility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton service whose dependencies are all field-injected. No field holds data for a
 * single request, so the current user, token and project are looked up again inside each method.
 */
@Service
public class ProjectSetServiceImpl implements ProjectSetService {

    private static final Logger logger = LoggerFactory.getLogger(ProjectSetServiceImpl.class);

    /**
     * Supplies GitLab clients in the three forms used here: getUserGitLabApi(),
     * getGitLabApi(token) built from the caller's stored token, and the no-argument
     * getGitLabApi(). The form a method picks decides whose GitLab rights each call runs with.
     */
    @Autowired
    private GitlabApiService gitlabApiService;
    /**
     * Resolves the local project row by its string id. Its gitlabProjectId is the numeric key that
     * every GitLab call in this class passes, and methods that check for a missing row throw the
     * 项目不存在 BusinessException.
     */
    @Autowired
    private GitlabProjectEntityRepository gitlabProjectRepository;
    @Autowired
    private GitlabUserService gitlabUserService;
    /**
     * Invitation links. Every lookup by code in this class filters on status 0 and the normal
     * delFlag, so used, expired or revoked links cannot be found by their code.
     */
    @Autowired
    private ProjectInvitationRepository projectInvitationRepository;
    /**
     * One row per successful acceptance, written by recordInvitationUsage and read back newest
     * first by getInvitationUsage.
     */
    @Autowired
    private ProjectInvitationUsageRepository projectInvitationUsageRepository;
    /**
     * Per-project settings rows, matched by projectId and the normal delFlag. Several methods
     * create a row on demand when none exists, so code must not assume a row is present before
     * getOrCreateSettings or an update has run.
     */
    @Autowired
    private GitlabProjectSettingRepository projectSettingRepository;
    /**
     * Local audit-log table, read only by getAuditLogs through a JPA specification and a page
     * request.
     */
    @Autowired
    private AuditLogRepository auditLogRepository;
    /**
     * Share requests keyed by project and identifier. shareProject creates them as pending and
     * doShareProject later accepts or rejects them.
     */
    @Autowired
    private GitlabProjectShareEntityRepository gitlabProjectShareEntityRepository;

    // 邀请链接基础URL
    private final String baseUrl = "https://repo.example/invite/link";
    /**
     * Only strings of exactly this shape parse. Any other text makes parseDate return null, and
     * getGitLabEvents then treats it as a missing time bound.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Combines live GitLab data (description, archived flag, branches) with the local project row
     * and the local pull-request and discussion flags. A GitLabApiException is only logged, so the
     * response still carries the local entity and settings while the GitLab fields stay unset.
     * getOrCreateSettings may itself call GitLab and insert a settings row the first time a
     * project is read.
     */
    @Override
    public GetGitlabProjectBasicByIdResponse getBasic(String id) {
        GetGitlabProjectBasicByIdResponse response = new GetGitlabProjectBasicByIdResponse();
        GitlabProjectEntity gitlabProjectEntity = gitlabProjectRepository.findOne(id);
        try {
            GitLabApi gitLabApi = gitlabApiService.getUserGitLabApi();
            Project gitlabProject = gitLabApi.getProjectApi().getProject(gitlabProjectEntity.getGitlabProjectId());
            response.setDescription(gitlabProject.getDescription());
            response.setArchive(gitlabProject.getArchived());
            List<Branch> branches = gitlabApiService.getBranches(gitlabProjectEntity.getGitlabProjectId(),gitLabApi);
            response.setBranches(branches);
        } catch (GitLabApiException e) {
            logger.warn(e.getReason(), e);
        }
        response.setProject(gitlabProjectEntity);
        // 获取项目设置并设置响应字段
        GitlabProjectSettingEntity settings = getOrCreateSettings(id);
        // 设置从项目设置表获取的字段
        response.setPullRequestEnabled(settings.getPullRequestEnabled());
        response.setDiscussEnabled(settings.getDiscussEnabled());
        return response;
    }

    /**
     * Applies a new web URL and/or description to the GitLab project, and the web URL to the local
     * row as well. Blank arguments leave that field alone, so this path cannot clear a
     * description. In a group namespace the caller must be a member at maintainer level or higher;
     * projects outside a group are updated directly with the user client. rollbackFor Exception
     * undoes the local URL change if any later step throws.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateProjectBasic(String projectId, String description, String projectWebUrl) throws GitLabApiException {
        GitlabProjectEntity updateEntity = gitlabProjectRepository.findOne(projectId);
        ProjectApi projectApi = gitlabApiService.getUserGitLabApi().getProjectApi();
        Project project = projectApi.getProject(updateEntity.getGitlabProjectId());
        // The new URL is compared with the stored one, so sending the current URL changes nothing.
        // The local row is a managed entity, so the new value is written at commit without an
        // explicit save.
        if (StringUtils.isNotBlank(projectWebUrl) && !updateEntity.getProjectWebUrl().equals(projectWebUrl)) {
            updateEntity.setProjectWebUrl(projectWebUrl);
            project.setWebUrl(projectWebUrl);
        }
        if (StringUtils.isNotBlank(description)) {
            project.setDescription(description);
        }
        // 检查当前用户权限是否为 MAINTAINER 以上（group级别）
        if(project.getNamespace() != null && "group".equals(project.getNamespace().getKind())) {
            // getAllMembers includes members inherited from parent groups, so a maintainer of an
            // enclosing group passes this check without being a direct member. The caller is
            // matched by GitLab user id.
            List<Member> members = projectApi.getAllMembers(updateEntity.getGitlabProjectId());
            GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
            Member meMember = null;
            for (Member m : members) {
                if (m.getId().equals(gitlabUser.getGitlabUserId())){
                    meMember = m;
                    break;
                }
            }
            // 判断 meMember 的权限是否为 MAINTAINER 以上（包括 MAINTAINER/OWNER）
            if (meMember.getAccessLevel().toValue().intValue() >= AccessLevel.MAINTAINER.toValue().intValue()) {
                // Levels are compared by their GitLab numeric value: 40 (maintainer) and 50
                // (owner) pass, while 30 (developer) and below get the permission
                // BusinessException. The write goes through gitlabApiService.getGitLabApi(), not
                // through the client that read the project.
                gitlabApiService.getGitLabApi().getProjectApi().updateProject(project);
                return true;
            }else {
                throw new BusinessException("权限不足，需要维护者或所有者权限");
            }
        }else {
            projectApi.updateProject(project);
            return true;
        }

    }

    /**
     * Changes the default branch and/or the public flag. A non-blank branch name is fetched from
     * the repository first, so a missing branch makes getBranch throw GitLabApiException before
     * anything is written. publicFlag 1 means public and any other value means private; the flag
     * is also stored on the local row, which the transaction writes at commit.
     */
    @Override
    @Transactional()
    public boolean updateProjectItem(String projectId, String branch, Integer publicFlag) throws GitLabApiException {
        GitLabApi gitLabApi = gitlabApiService.getUserGitLabApi();
        GitlabProjectEntity updateEntity = gitlabProjectRepository.findOne(projectId);
        ProjectApi projectApi = gitLabApi.getProjectApi();
        Project project = projectApi.getProject(updateEntity.getGitlabProjectId());
        if (StringUtils.isNotBlank(branch)) {
            Branch targetBranch = gitLabApi.getRepositoryApi().getBranch(updateEntity.getGitlabProjectId(), branch);
            logger.info("找到分支: {}，最后提交: {}", branch, targetBranch.getCommit().getId());
            targetBranch.setDefault(true);
            project.setDefaultBranch(branch);
        }
        if (publicFlag != updateEntity.getPublicFlag()) {
            updateEntity.setPublicFlag(publicFlag);
            // GitLab API v3 carries visibility as a public boolean, while v4 uses the Visibility
            // enum, so which field is set depends on the client's API version.
            if(gitLabApi.getApiVersion() == GitLabApi.ApiVersion.V3) {
                project.setPublic(publicFlag == 1);
            }else {
                // 更新项目的可见性
                project.setVisibility(publicFlag == 1 ? Visibility.PUBLIC : Visibility.PRIVATE);
            }

        }
        // 检查当前用户权限是否为 MAINTAINER 以上（group级别）
        if(project.getNamespace() != null && "group".equals(project.getNamespace().getKind())) {
            // The same maintainer-or-higher gate as updateProjectBasic applies here. It matches
            // the caller among all members, inherited ones included, and then writes through the
            // no-argument client.
            List<Member> members = gitLabApi.getProjectApi().getAllMembers(updateEntity.getGitlabProjectId());
            Member meMember = null;
            GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
            for (Member m : members) {
                if (m.getId().equals(gitlabUser.getGitlabUserId())){
                    meMember = m;
                    break;
                }
            }
            // 判断 meMember 的权限是否为 MAINTAINER 以上（包括 MAINTAINER/OWNER）
            if (meMember.getAccessLevel().toValue().intValue() >= AccessLevel.MAINTAINER.toValue().intValue()) {
                gitlabApiService.getGitLabApi().getProjectApi().updateProject(project);
                return true;
            }else {
                throw new BusinessException("权限不足，需要维护者或所有者权限");
            }
        }else {
            project = projectApi.updateProject(project);
            return true;
        }
    }

    /**
     * Lists GitLab users page by page with the no-argument client. A blank search lists all users
     * on that page; otherwise findUsers matches the term. When a projectId is given, the project
     * owner is removed from the page, so a page can hold fewer than perPage entries. GitLab errors
     * are rethrown as a RuntimeException that carries GitLab's message.
     */
    @Override
    public List<User> searchGitLabUsers(String projectId,String search, int page, int perPage) {
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi();
        try {
            UserApi userApi = gitLabApi.getUserApi();
            List<User> users;
            if (StringUtils.isBlank(search)) {

                users = userApi.getUsers(page, perPage);
            } else {
                users = userApi.findUsers(search, page, perPage);
            }
            // 移除项目所有者,因为已经是项目的最高权限
            if(!CollectionUtils.isEmpty(users) && null != projectId) {
                GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
                Project gitlabProject = gitLabApi.getProjectApi().getProject(project.getGitlabProjectId());
                // When GitLab reports no owner for the project, the page is returned without
                // filtering.
                if (gitlabProject.getOwner() != null) {
                    Long ownerId = gitlabProject.getOwner().getId();
                    users.removeIf(user -> user.getId().equals(ownerId));
                }
            }
            return users != null ? users : Collections.emptyList();
        } catch (GitLabApiException e) {
            logger.error("搜索GitLab用户失败，关键词: {}, 页码: {}", search, page, e);
            throw new RuntimeException("搜索用户失败: " + e.getMessage(), e);
        }
    }

    /**
     * Adds a user to the project as a direct member at the given level. It uses the caller's own
     * token, so GitLab applies that user's rights to the add. Success returns code 200, a message,
     * and user and membership summaries. Validation failures leave as BusinessException, and
     * GitLabApiException is wrapped in a RuntimeException. doShareProject relies on either kind of
     * exception to keep a share request pending.
     */
    @Override
    public Map<String, Object> addProjectMember(String projectId,String identifier, Integer accessLevel) {
        try {
            Map<String, Object> result = new HashMap<>();
            GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
            GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
            // 获取项目信息
            GitlabProjectEntity projectEntity = gitlabProjectRepository.findOne(projectId);
            if (projectEntity == null) {
                throw new BusinessException("项目不存在");
            }
            UserApi userApi = gitLabApi.getUserApi();
            ProjectApi projectApi = gitLabApi.getProjectApi();
            User targetUser = null;
            // The identifier is resolved in this order. If it contains '@' it is first tried as an
            // email, then as an exact username, and finally the first hit of a search (page 1, up
            // to 10 results) is taken. So "ali", with no user of exactly that name, can resolve to
            // a user such as "alice".
            if (identifier.contains("@")) {
                targetUser = userApi.getUserByEmail(identifier);
            }

            if (targetUser == null) {
                targetUser = userApi.getUser(identifier);
                if (targetUser == null) {
                    List<User> users = userApi.findUsers(identifier, 1, 10);
                    if (users != null && !users.isEmpty()) {
                        targetUser = users.get(0);  // 取第一个匹配的用户
                    }
                }
            }
            // 3. 检查用户是否存在
            if (targetUser == null) {
                throw new BusinessException("未找到用户");
            }
            // 4. 检查用户状态
            // 检查用户是否被禁用
            if ("blocked".equalsIgnoreCase(targetUser.getState())) {
                throw new BusinessException("用户已被禁用，无法邀请");
            }
            // 检查用户是否被停用
            if ("deactivated".equalsIgnoreCase(targetUser.getState())) {
                throw new BusinessException("用户已被停用，无法邀请");
            }
            // 4. 获取用户ID
            Long targetUserId = targetUser.getId();
            // 5. 检查用户是否已经是项目成员
            try {
                // getMember answering 404 means the user is not a direct member, which is the path
                // that continues; any other HTTP error is rethrown. The "already a member"
                // BusinessException is not a GitLabApiException, so it escapes this catch and
                // stops the add.
                Member existingMember = projectApi.getMember(projectEntity.getGitlabProjectId(), targetUserId);
                if (existingMember != null) {
                    throw new BusinessException("用户已经是项目成员");
                }
            } catch (GitLabApiException e) {
                // 如果不是404错误，抛出异常
                if (e.getHttpStatus() != 404) {
                    throw e;
                }
                // 用户不是项目成员，可以继续添加
            }

            // 6. 验证访问级别
            AccessLevel level = validateAccessLevel(accessLevel);

            // 7. 添加项目成员
            Member addedMember = projectApi.addMember(projectEntity.getGitlabProjectId(), targetUserId, level);

            if (addedMember == null) {
                throw new BusinessException("邀请失败，未知错误");
            }

            // accessLevel cannot be null when passed to getAccessLevelName here, because
            // validateAccessLevel has already rejected null and any value outside 10 to 50.
            logger.info("用户 {} 成功邀请 {} (ID: {}) 加入项目 {} (GitLab ID: {})，角色: {}",
                    ShiroUtils.getUsername(),
                    targetUser.getUsername(),
                    targetUserId,
                    projectEntity.getModelName(),
                    projectEntity.getGitlabProjectId(),
                    getAccessLevelName(accessLevel));

            result.put("code",200);
            result.put("msg", "成功邀请用户加入项目");
            result.put("user", buildUserInfo(targetUser));
            result.put("member", buildMemberInfo(addedMember));
            return result;

        } catch (GitLabApiException e) {
            // GitLab failures from any earlier step, including the user lookups, arrive here and
            // are rethrown unchecked with the original exception as cause.
            logger.error("修改成员权限失败");
            throw new RuntimeException("修改成员权限失败: " + e.getMessage(), e);
        }
    }


    /**
     * Uses the same user resolution, state checks, membership check and result map as
     * addProjectMember. The difference is that every GitLab call goes through the no-argument
     * client instead of the caller's token, so the add runs with that client's rights.
     */
    @Override
    public Map<String, Object> addProjectMemberAnyway(String projectId,String identifier, Integer accessLevel) {
        try {
            Map<String, Object> result = new HashMap<>();
            GitLabApi gitLabApi = gitlabApiService.getGitLabApi();
            // 获取项目信息
            GitlabProjectEntity projectEntity = gitlabProjectRepository.findOne(projectId);
            if (projectEntity == null) {
                throw new BusinessException("项目不存在");
            }
            UserApi userApi = gitLabApi.getUserApi();
            ProjectApi projectApi = gitLabApi.getProjectApi();
            User targetUser = null;
            if (identifier.contains("@")) {
                targetUser = userApi.getUserByEmail(identifier);
            }

            if (targetUser == null) {
                targetUser = userApi.getUser(identifier);
                if (targetUser == null) {
                    List<User> users = userApi.findUsers(identifier, 1, 10);
                    if (users != null && !users.isEmpty()) {
                        targetUser = users.get(0);  // 取第一个匹配的用户
                    }
                }
            }
            // 3. 检查用户是否存在
            if (targetUser == null) {
                throw new BusinessException("未找到用户");
            }
            // 4. 检查用户状态
            // 检查用户是否被禁用
            if ("blocked".equalsIgnoreCase(targetUser.getState())) {
                throw new BusinessException("用户已被禁用，无法邀请");
            }
            // 检查用户是否被停用
            if ("deactivated".equalsIgnoreCase(targetUser.getState())) {
                throw new BusinessException("用户已被停用，无法邀请");
            }
            // 4. 获取用户ID
            Long targetUserId = targetUser.getId();
            // 5. 检查用户是否已经是项目成员
            try {
                Member existingMember = projectApi.getMember(projectEntity.getGitlabProjectId(), targetUserId);
                if (existingMember != null) {
                    throw new BusinessException("用户已经是项目成员");
                }
            } catch (GitLabApiException e) {
                // 如果不是404错误，抛出异常
                if (e.getHttpStatus() != 404) {
                    throw e;
                }
                // 用户不是项目成员，可以继续添加
            }

            // 6. 验证访问级别
            AccessLevel level = validateAccessLevel(accessLevel);

            // 7. 添加项目成员
            Member addedMember = projectApi.addMember(projectEntity.getGitlabProjectId(), targetUserId, level);

            if (addedMember == null) {
                throw new BusinessException("邀请失败，未知错误");
            }

            logger.info("用户 {} 成功邀请 {} (ID: {}) 加入项目 {} (GitLab ID: {})，角色: {}",
                    ShiroUtils.getUsername(),
                    targetUser.getUsername(),
                    targetUserId,
                    projectEntity.getModelName(),
                    projectEntity.getGitlabProjectId(),
                    getAccessLevelName(accessLevel));

            result.put("code",200);
            result.put("msg", "成功邀请用户加入项目");
            result.put("user", buildUserInfo(targetUser));
            result.put("member", buildMemberInfo(addedMember));
            return result;

        } catch (GitLabApiException e) {
            logger.error("修改成员权限失败");
            throw new RuntimeException("修改成员权限失败: " + e.getMessage(), e);
        }
    }
    /**
     * Returns project members as maps for display. isMgr picks the client: false uses the caller's
     * token and fails when the caller has no GitLab user, true uses the no-argument client. isMgr
     * is unboxed, so it must not be null. The list starts from getAllMembers, which includes
     * inherited members; for group projects these are pruned below.
     */
    @Override
    public List<Map<String, Object>> getProjectMembers(String projectId, Boolean isMgr) {
        GitlabProjectEntity projectEntity = gitlabProjectRepository.findOne(projectId);
        if (projectEntity == null) {
            throw new BusinessException("项目不存在");
        }
        GitLabApi gitLabApi;
        if (!isMgr) {
            GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
            if (gitlabUser == null) {
                throw new RuntimeException("GitLab用户信息不存在");
            }
            //非管理员：使用用户token
           gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        } else {
           gitLabApi = gitlabApiService.getGitLabApi();
        }
        try {
            ProjectApi projectApi = gitLabApi.getProjectApi();
            List<Member> members = projectApi.getAllMembers(projectEntity.getGitlabProjectId());
            // 获取项目信息，判断是否为团队项目
            Project project = projectApi.getProject(projectEntity.getGitlabProjectId());
            // 如果是团队项目，检查并过滤成员
            if (project.getNamespace() != null && "group".equals(project.getNamespace().getKind())) {
                // For a group project, each member is probed with getMember. A 404 is taken to
                // mean the member is not a direct project member, and such a member is dropped
                // unless at OWNER level, so inherited owners stay and inherited developers go. The
                // loop runs from the last index down, so removing an entry never shifts the
                // entries still to be visited.
                for (int i = members.size() - 1; i >= 0; i--) {
                    Member member = members.get(i);
                    // 检查是否为项目成员（排除来自上级组的成员）
                    try {
                        // 尝试获取项目成员，如果不是项目成员会抛出异常
                        projectApi.getMember(projectEntity.getGitlabProjectId(), member.getId());
                    } catch (GitLabApiException e) {
                        // 如果抛出404异常，说明用户不是项目成员（可能是从上级组继承的）
                        if (e.getHttpStatus() == 404 && member.getAccessLevel().toValue() < AccessLevel.OWNER.toValue()) {
                            members.remove(member);
                        }
                    }
                }
            }
            // 转换为返回格式
            return members.stream()
                    .map(member -> {
                        Map<String, Object> memberInfo = new HashMap<>();
                        memberInfo.put("id", member.getId());
                        memberInfo.put("userId", member.getId()); // 兼容原有字段
                        memberInfo.put("username", member.getUsername());
                        memberInfo.put("name", member.getName());
                        memberInfo.put("avatarUrl", member.getAvatarUrl());
                        memberInfo.put("accessLevel", member.getAccessLevel().value);
                        memberInfo.put("accessLevelName", getAccessLevelName(member.getAccessLevel().value));
                        memberInfo.put("expiresAt", member.getExpiresAt());
                        memberInfo.put("createdAt", member.getCreatedAt());

                        // 尝试获取用户详细信息（可选）
                        try {
                            // Each member costs one extra user lookup, which adds email, state and
                            // activity fields. If a lookup fails it is logged and the entry is
                            // returned without those fields, so one failing user does not fail the
                            // whole list.
                            UserApi userApi = gitLabApi.getUserApi();
                            User user = userApi.getUser(member.getId());
                            if (user != null) {
                                memberInfo.put("email", user.getEmail());
                                memberInfo.put("state", user.getState());
                                memberInfo.put("lastActivityOn", user.getLastActivityOn());
                                memberInfo.put("lastSignInAt", user.getLastSignInAt());
                            }
                        } catch (Exception userEx) {
                            logger.warn("获取用户 {} 详细信息失败", member.getId(), userEx);
                        }

                        return memberInfo;
                    })
                    .collect(Collectors.toList());

        } catch (GitLabApiException e) {
            logger.error("获取项目成员列表失败，项目ID: {}", projectId, e);
            throw new RuntimeException("获取成员列表失败: " + e.getMessage(), e);
        }
    }

    /**
     * Removes a member with the caller's token after confirming the caller holds level 40 or more.
     * Callers cannot remove themselves. Permission and self-removal problems are
     * BusinessExceptions that pass straight through, while GitLab errors become a
     * RuntimeException.
     */
    @Override
    public boolean removeProjectMember(String projectId, Long userId) {
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null) {
            throw new BusinessException("GitLab用户信息不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity projectEntity = gitlabProjectRepository.findOne(projectId);
        if (projectEntity == null) {
            throw new BusinessException("项目不存在");
        }
        try {
            ProjectApi projectApi = gitLabApi.getProjectApi();
            gitLabApi.getGroupApi().getGroups();
            Member currentUserMember = null;
            // The member list includes inherited members. A caller missing from the list gets the
            // same permission error as a caller below maintainer.
            List<Member> members = projectApi.getAllMembers(projectEntity.getGitlabProjectId());
            for (Member m : members) {
                if (m.getId().equals(gitlabUser.getGitlabUserId())){
                    currentUserMember = m;
                    break;
                }
            }
            // 判断 currentUserMember 的权限是否为 MAINTAINER 以上（包括 MAINTAINER/OWNER）
            if (currentUserMember != null && currentUserMember.getAccessLevel().value >= 40) {

                // 验证要移除的用户不是自己
                if (userId.equals(gitlabUser.getGitlabUserId())) {
                    throw new BusinessException("不能移除自己");
                }
                projectApi.removeMember(projectEntity.getGitlabProjectId(), userId);
                logger.info("用户 {} 从项目 {} 中移除了成员 {}",
                        ShiroUtils.getUsername(),
                        projectEntity.getModelName(),
                        userId);
                return true;
            }else {
                throw new BusinessException("权限不足，需要维护者以上权限");
            }

        } catch (GitLabApiException e) {
            logger.error("移除项目成员失败，项目ID: {}, 用户ID: {}", projectId, userId, e);
            throw new RuntimeException("移除成员失败: " + e.getMessage(), e);
        }
    }

    /**
     * Uses the same permission gate as removeProjectMember, but without the self-removal check.
     * The removal itself is sent through the no-argument client, so once the caller passes the
     * gate it runs with that client's rights rather than the caller's.
     */
    @Override
    public boolean updateRemoveProjectMember(String projectId, Long userId) {
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null) {
            throw new BusinessException("GitLab用户信息不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity projectEntity = gitlabProjectRepository.findOne(projectId);
        if (projectEntity == null) {
            throw new BusinessException("项目不存在");
        }
        try {
            ProjectApi projectApi = gitLabApi.getProjectApi();
            // 检查当前用户是否为项目的维护者或所有者
            Member currentUserMember = null;
            List<Member> members = projectApi.getAllMembers(projectEntity.getGitlabProjectId());
            for (Member m : members) {
                if (m.getId().equals(gitlabUser.getGitlabUserId())){
                    currentUserMember = m;
                    break;
                }
            }
            // 判断 currentUserMember 的权限是否为 MAINTAINER 以上（包括 MAINTAINER/OWNER）
            if (currentUserMember != null && currentUserMember.getAccessLevel().value >= 40) {

                gitlabApiService.getGitLabApi().getProjectApi().removeMember(projectEntity.getGitlabProjectId(), userId);
                logger.info("用户 {} 从项目 {} 中移除了成员 {}",
                        ShiroUtils.getUsername(),
                        projectEntity.getModelName(),
                        userId);
                return true;
            }else {
                throw new BusinessException("权限不足，需要维护者以上权限");
            }

        } catch (GitLabApiException e) {
            logger.error("移除项目成员失败，项目ID: {}, 用户ID: {}", projectId, userId, e);
            throw new RuntimeException("移除成员失败: " + e.getMessage(), e);
        }
    }

    /**
     * Fetches a GitLab user with the no-argument client. A 404 becomes a "user does not exist"
     * BusinessException that names the id; other errors become a BusinessException with GitLab's
     * message.
     */
    @Override
    public User getUserById(Long userId) {
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi();

        try {
            UserApi userApi = gitLabApi.getUserApi();
            User user = userApi.getUser(userId);
            return user;
        } catch (GitLabApiException e) {
            logger.error("根据ID获取GitLab用户失败，用户ID: {}", userId, e);
            if (e.getHttpStatus() == 404) {
                throw new BusinessException("用户不存在，ID: " + userId);
            }
            throw new BusinessException("获取用户信息失败: " + e.getMessage());
        }
    }

    /**
     * Creates an invitation row after confirming the caller is maintainer or higher in the
     * project. The returned invitationCode is what generateInvitationLink turns into a link, and
     * what validateInvitation and acceptInvitation look up later.
     */
    @Override
    @Transactional
    public Map<String, Object> createInvitationLink(String projectId, Integer accessLevel,
                                                    Integer maxUses, Date expiresAt, String remarks) throws GitLabApiException {
        // 1. 参数验证
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null) {
            throw new BusinessException("GitLab用户信息不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        // The project is fetched only so that problems show up in the log; a failure here does not
        // stop creation. validateInviterPermission then makes its own GitLab calls with the same
        // token.
        try {
            gitLabApi.getProjectApi().getProject(project.getGitlabProjectId());
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
        // 2. 验证邀请人权限（必须是项目管理员）
        validateInviterPermission(gitlabUser, project.getGitlabProjectId());
        // 3. 验证访问级别
        validateAccessLevel(accessLevel);
        // 4. 生成唯一的邀请码
        String invitationCode = generateInvitationCode();
        // 5. 创建邀请链接对象
        ProjectInvitationEntity invitation = new ProjectInvitationEntity();
        invitation.setProjectId(projectId);
        invitation.setGitlabProjectId(project.getGitlabProjectId());
        invitation.setInvitationCode(invitationCode);
        // inviterId is the local system user id from ShiroUtils, not the GitLab user id.
        // revokeInvitation compares against this same kind of id.
        invitation.setInviterId(ShiroUtils.getUserId());
        invitation.setAccessLevel(accessLevel);
        // 6. 设置状态与使用次数
        invitation.setStatus(0);
        // A new link starts at status 0 (unused). A missing maxUses becomes 1, so a link without a
        // cap needs 0 or less, which both the validation and the accept paths treat as unlimited.
        invitation.setMaxUses(maxUses != null ? maxUses : 1);
        invitation.setUsedCount(0);
        invitation.setExpiresAt(expiresAt);
        invitation.setCreateTime(new Date());
        invitation.setUpdateTime(new Date());
        invitation.setRemarks(remarks);
        // 7. 保存到数据库
        projectInvitationRepository.save(invitation);
        // 8. 构建返回结果
        Map<String, Object> result = new HashMap<>();
        result.put("code",200);
        result.put("invitationCode", invitationCode);
        result.put("expiresAt", expiresAt);
        result.put("maxUses", invitation.getMaxUses());
        result.put("msg", "邀请链接创建成功");
        logger.info("创建邀请链接成功，项目: {}，邀请人: {}，邀请码: {}",
                project.getModelName(), ShiroUtils.getUsername(), invitationCode);
        return result;
    }

    /**
     * Edits the expiry and access level of a link that is still at status 0, found by its code. An
     * unknown or no-longer-unused code returns false instead of throwing. The entity is managed
     * inside this transaction, so the changes are written at commit without a save. The project id
     * and a success flag are put into the caller's HTTP session.
     */
    @Override
    @Transactional
    public Boolean updateInvitationLink(ProjectInvitationUpdateRequest request, HttpServletRequest httpServletRequest) {
        // 查询邀请码
        ProjectInvitationEntity invitation = projectInvitationRepository.findFirstByInvitationCodeAndStatusAndDelFlag(request.getInvitationCode(), 0, CommonEnum.NORMAL.getCode());
        if (invitation == null) {
            return false;
        }
        HttpSession session = httpServletRequest.getSession();
        // 项目id信息
        session.setAttribute("projectId", invitation.getProjectId());
        Date expiresAt = request.getExpiresAt();
        // The expiry is moved to the last second of its calendar day in the server's default time
        // zone, so a time of 09:15 becomes 23:59:59 of that same day. A null expiry is stored as
        // null, which validation treats as never expiring.
        if (expiresAt != null) {
            // 将原始日期时间转换为 LocalDateTime
            LocalDateTime originalDateTime = expiresAt.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            // 将时间部分设置为 23:59:59
            LocalDateTime endOfDayDateTime = originalDateTime.toLocalDate().atTime(LocalTime.of(23, 59, 59, 0));
            // 将 LocalDateTime 转换回 Date
            expiresAt = Date.from(endOfDayDateTime.atZone(ZoneId.systemDefault()).toInstant());
        }
        invitation.setExpiresAt(expiresAt);
        // The access level is copied as given, without validateAccessLevel. It reaches
        // AccessLevel.forValue only when the link is accepted.
        invitation.setAccessLevel(request.getAccessLevel());
        session.setAttribute("success", true);
        return true;
    }

    /**
     * 验证邀请链接
     */
    @Override
    @Transactional(noRollbackFor = BusinessException.class)
    public Map<String, Object> validateInvitation(String invitationCode, HttpServletRequest request) {
        // The result starts as valid=false and becomes true only after every check passes.
        // noRollbackFor BusinessException keeps status changes made just before a throw, such as
        // status 2 for an expired link or 1 for an exhausted one. The outer catch turns every
        // failure, including the specific BusinessExceptions below, into one generic
        // BusinessException, so the specific reason appears only in the log.
        Map<String, Object> result = new HashMap<>();
        result.put("code", 200);
        result.put("valid", false);
        try {
            // 1. 查询邀请链接
            ProjectInvitationEntity invitation = projectInvitationRepository.findFirstByInvitationCodeAndStatusAndDelFlag(invitationCode, 0, CommonEnum.NORMAL.getCode());

            if (invitation == null) {
                throw new BusinessException("邀请链接无效");
            }

            // 3. 检查邀请状态
            if (invitation.getStatus() != 0) {
                String message = getStatusMessage(invitation.getStatus());
                result.put("msg", message);
                return result;
            }

            // 4. 检查是否过期
            if (invitation.getExpiresAt() != null &&
                    invitation.getExpiresAt().before(new Date())) {
                // 标记为过期
                invitation.setStatus(2);
                // A null expiresAt never expires. A past one is compared with the current time,
                // marked status 2, and then rejected.
                throw new BusinessException("邀请链接已过期");
            }

            // 5. 检查使用次数
            if (invitation.getMaxUses() > 0 &&
                    invitation.getUsedCount() >= invitation.getMaxUses()) {
                // A maxUses of 0 or below disables the cap. Example: maxUses 3 with usedCount 3
                // sets status 1 and rejects, while usedCount 2 passes.
                invitation.setStatus(1);
                throw new BusinessException("邀请链接已达到最大使用次数");
            }
            // 6. 检查项目是否存在
            GitlabProjectEntity project = gitlabProjectRepository.findOne(invitation.getProjectId());
            if (project == null) {
                throw new BusinessException("项目不存在");
            }
            // 7. 邀请链接有效，返回项目信息
            result.put("valid", true);
            result.put("msg", "邀请链接有效");
            result.put("invitationId", invitation.getId());
            result.put("projectId", invitation.getProjectId());
            result.put("projectName", project.getModelName());
            result.put("projectType", project.getProjectType());
            result.put("accessLevel", invitation.getAccessLevel());
            result.put("expiresAt", invitation.getExpiresAt());
            result.put("maxUses", invitation.getMaxUses());
            result.put("usedCount", invitation.getUsedCount());
            result.put("createdTime", invitation.getCreateTime());
            result.put("remarks", invitation.getRemarks());
            // 记录访问日志（可选）
            logInvitationAccess(invitation.getId(), request, false);
        } catch (Exception e) {
            logger.error("验证邀请链接失败，邀请码: {}", invitationCode, e);
            throw new BusinessException("验证邀请链接时发生错误");
        }
        return result;
    }

    /**
     * 接受邀请并加入项目
     */
    @Override
    @Transactional
    public Map<String, Object> acceptInvitation(String invitationCode, HttpServletRequest request) {
        // Adds the current user to the invitation's project, with the invitation's access level
        // and expiry, through the no-argument client rather than the user's token. Order: find the
        // link, store its project id in the session, run validateInvitation, confirm a GitLab user
        // exists, reject existing members, add, then raise usedCount and record a usage row.
        // GitLab errors come back as a map with success=false; BusinessExceptions pass out to the
        // caller.
        Map<String, Object> result = new HashMap<>();
        try {
            // 1.获取 projectId（邀请链接关联的项目ID）
            ProjectInvitationEntity invitation = projectInvitationRepository.findFirstByInvitationCodeAndStatusAndDelFlag(invitationCode, 0, CommonEnum.NORMAL.getCode());
            if (invitation == null) {
                throw new BusinessException("邀请链接已失效");
            }
            String projectId = invitation.getProjectId();
            GitlabProjectEntity projectEntity = gitlabProjectRepository.findOne(projectId);
            Integer accessLevel = invitation.getAccessLevel();
            HttpSession session = request.getSession();
            session.setAttribute("projectId", invitation.getProjectId());
            // 2. 验证邀请链接
            Map<String, Object> validation = validateInvitation(invitationCode, request);
            // validateInvitation throws on its failed checks, so this early return only covers a
            // valid=false map that came back without an exception. Failures that throw leave this
            // method directly.
            if (!Boolean.TRUE.equals(validation.get("valid"))) {
                return validation;
            }

            // 3. 获取当前用户的GitLab信息
            GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
            if (gitlabUser == null) {
                throw new BusinessException("未找到关联的GitLab用户");
            }
            session.setAttribute("detailMsg", "成员" + ShiroUtils.getUsername() + "加入项目");
            // 4. 获取管理员GitLab API
            GitLabApi gitLabApi = gitlabApiService.getGitLabApi();
            ProjectApi projectApi =  gitLabApi.getProjectApi();
            // 5. 检查用户是否已经是项目成员
            try {
                // getAllMembers includes inherited members, so a user who already belongs through
                // a parent group is also told they are already a member.
                Member existingMember = null;
                List<Member> members = projectApi.getAllMembers(invitation.getGitlabProjectId());
                for (Member m : members) {
                    if (m.getId().equals(gitlabUser.getGitlabUserId())){
                        existingMember = m;
                        break;
                    }
                }
                if (existingMember != null) {
                    throw new BusinessException("您已经是该项目成员");
                }
            } catch (GitLabApiException e) {
                if (e.getHttpStatus() != 404) {
                    throw e;
                }
                // 用户不是项目成员，可以继续
            }

            // 6. 添加用户到项目
            AccessLevel level = AccessLevel.forValue(accessLevel);
            // The stored level goes through AccessLevel.forValue without a range check. The
            // invitation's expiry also becomes the expiry of the GitLab membership.
            Date expiresAt = invitation.getExpiresAt();
            Member addedMember = projectApi.addMember(invitation.getGitlabProjectId(), gitlabUser.getGitlabUserId(), level,expiresAt);
            if (addedMember != null) {
                // 7. 更新邀请链接使用次数
                invitation.setUsedCount(Optional.ofNullable(invitation.getUsedCount()).orElse(0) + 1);
                // 如果达到最大使用次数，标记为已使用
                if (invitation.getMaxUses() > 0 &&
                        invitation.getUsedCount() >= invitation.getMaxUses()) {
                    // A null usedCount counts as 0. Example: maxUses 2 and usedCount 1 becomes 2,
                    // and the link flips to status 1, so the next lookup by code no longer finds
                    // it.
                    invitation.setStatus(1);
                }

                // 8. 记录使用记录
                recordInvitationUsage(invitation.getId(), gitlabUser, request);
                result.put("code", 200);
                result.put("msg", "成功加入项目");
                result.put("projectId", projectId);
                result.put("projectType", projectEntity.getProjectType());
                result.put("accessLevel", accessLevel);
                result.put("accessLevelName", getAccessLevelName(accessLevel));
                result.put("memberInfo", buildMemberInfo(addedMember));

                session.setAttribute("success", true);
                logger.info("用户 {} 通过邀请链接加入项目 {}，邀请码: {}",
                        ShiroUtils.getUsername(), invitation.getProjectId(), invitationCode);
            } else {
                result.put("success", false);
                result.put("msg", "加入项目失败");
            }
        } catch (GitLabApiException e) {
            logger.error("接受邀请失败，邀请码: {}", invitationCode, e);

            // 403 and 409 get fixed messages, and other statuses carry GitLab's message. Success
            // sets code 200 with no success key, while these failures set success=false, so
            // callers must check both forms.
            String errorMessage;
            switch (e.getHttpStatus()) {
                case 403:
                    errorMessage = "权限不足，无法加入项目";
                    break;
                case 409:
                    errorMessage = "您已经是项目成员";
                    break;
                default:
                    errorMessage = "加入项目失败: " + e.getMessage();
            }

            result.put("success", false);
            result.put("msg", errorMessage);
        }
        return result;
    }

    /**
     * 获取用户创建的邀请链接列表
     */
    @Override
    public List<Map<String, Object>> getUserInvitations(String projectId, Integer status) {
        // 构建查询条件
        Specification<ProjectInvitationEntity> spec = (root, query, cb) -> {
            // Lists a project's non-deleted invitations, newest first, filtered by a status view
            // built from both the stored status and the current time. A null or -1 status returns
            // used links plus unused links that have not expired, leaving out revoked and expired
            // ones.
            Date now = new Date();
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("projectId"), projectId));
            predicates.add(cb.equal(root.get("delFlag"), CommonEnum.NORMAL.getCode()));
            // status==-1时才返回all逻辑
            if (status != null && status != -1) {
                // Case 0 excludes unused links whose expiry has passed. Case 2 adds those same
                // links to rows already stored as 2, because nothing may have updated their stored
                // status yet. A null expiresAt is never counted as expired, since the lessThan
                // comparison does not hold for null. Example: a status-0 link that expired an hour
                // ago is listed under 2, not under 0.
                switch (status) {
                    case 0: // 未使用 - 需要未过期
                        predicates.add(cb.or(
                                cb.isNull(root.get("expiresAt")),
                                cb.greaterThan(root.get("expiresAt"), now)
                        ));
                        predicates.add(cb.equal(root.get("status"), status));
                        break;
                    case 1: // 已使用
                        predicates.add(cb.or(
                                cb.equal(root.get("status"), status)));
                        break;
                    case 2: // 已过期 - 包括状态=2的和状态=0但已过期的
                        predicates.add(cb.or(
                                cb.equal(root.get("status"), 2),// 状态为过期(2)
                                cb.and(// 状态为未使用(0)但已过期
                                        cb.equal(root.get("status"), 0),
                                        cb.lessThan(root.get("expiresAt"), now)
                                )));
                        break;
                    case 3://已撤销
                        predicates.add(cb.or(
                                cb.equal(root.get("status"), status)));
                        break;
                    default:
                        // 其他状态：直接匹配
                        predicates.add(cb.equal(root.get("status"), status));
                        break;
                }
            } else {
                //全部逻辑
                predicates.add(cb.or(cb.equal(root.get("status"), 1),// 所有已使用的都包括
                        cb.and(// 未使用但未过期的
                                cb.equal(root.get("status"), 0),
                                cb.or(
                                        cb.isNull(root.get("expiresAt")),
                                        cb.greaterThan(root.get("expiresAt"), now)
                                )
                        )));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        List<ProjectInvitationEntity> invitations = projectInvitationRepository.findAll(spec, Sort.by(Sort.Direction.DESC, "createTime"));
        return invitations.stream().map(invitation -> {
            Map<String, Object> info = new HashMap<>();
            // 检查是否过期
            boolean isExpired = invitation.getExpiresAt() != null && invitation.getExpiresAt().before(new Date());
            // Expiry is checked again for each row, so the returned status reads 2 even when the
            // stored status is still 0. The same holds for a revoked link whose expiry has passed.
            // statusName follows the entity, which has just been set to 2.
            info.put("isExpired", isExpired);
            // 如果实际已过期，更新状态为2
            if (isExpired) {
                invitation.setStatus(2);
            }
            info.put("id", invitation.getId());
            info.put("invitationCode", invitation.getInvitationCode());
            // The link is the fixed baseUrl followed by "/invitation/" and the code.
            info.put("invitationLink", generateInvitationLink(invitation.getInvitationCode()));
            info.put("projectId", invitation.getProjectId());
            info.put("accessLevel", invitation.getAccessLevel());
            info.put("status", isExpired ? 2 : invitation.getStatus());
            info.put("statusName", getStatusName(invitation.getStatus()));
            info.put("maxUses", invitation.getMaxUses());
            info.put("usedCount", invitation.getUsedCount());
            info.put("expiresAt", invitation.getExpiresAt());
            info.put("createTime", invitation.getCreateTime());
            info.put("remarks", invitation.getRemarks());
            return info;
        }).collect(Collectors.toList());
    }

    /**
     * 撤销邀请链接
     */
    @Override
    @Transactional
    public boolean revokeInvitation(String invitationId) {
        // Marks a link revoked (status 3). Only the link's creator or the local project's creator
        // may do so, both compared by local system user id. The managed entity is written at
        // commit, and afterwards lookups by code no longer find the link, because they require
        // status 0.
        ProjectInvitationEntity invitation = projectInvitationRepository.findOne(invitationId);
        if (invitation == null) {
            throw new BusinessException("邀请链接不存在");
        }
        GitlabProjectEntity projectEntity = gitlabProjectRepository.findOne(invitation.getProjectId());
        // 检查权限（只有创建者或项目创建人可以撤销）
        if (!invitation.getInviterId().equals(ShiroUtils.getUserId()) &&
                !projectEntity.getUserId().equals(ShiroUtils.getUserId())) {
            throw new BusinessException("无权撤销此邀请链接");
        }
        // 标记为已撤销 status
        invitation.setStatus(3);
        logger.info("邀请链接已撤销，ID: {}，邀请码: {}", invitationId, invitation.getInvitationCode());
        return true;
    }

    /**
     * 获取邀请链接使用记录
     */
    @Override
    public List<Map<String, Object>> getInvitationUsage(String invitationId) {
        // For each non-deleted usage row of one invitation, returns its id, the local user id and
        // the time of use, newest first. An invitation with no usage gives an empty list.
        List<ProjectInvitationUsageEntity> usages = projectInvitationUsageRepository.findByInvitationIdAndDelFlagOrderByUsedAtDesc(invitationId, CommonEnum.NORMAL.getCode());
        return usages.stream().map(usage -> {
            Map<String, Object> info = new HashMap<>();
            info.put("id", usage.getId());
            info.put("systemUserId", usage.getSystemUserId());
            info.put("usedAt", usage.getUsedAt());
            return info;
        }).collect(Collectors.toList());
    }

    // ========== 项目设置核心方法 ========== //

    /**
     * 获取或创建项目设置
     */
    @Override
    public GitlabProjectSettingEntity getOrCreateSettings(String projectId) {
        // Returns the stored settings row, or builds one from the live GitLab project through
        // syncFromGitLab, which saves it. Read paths such as getBasic, getProjectSettings and
        // getPullRequestSet can therefore call GitLab and write a row the first time a project is
        // read.
        GitlabProjectSettingEntity settings = getProjectSettingByProjectId(projectId);
        if (settings == null) {
            settings = syncFromGitLab(projectId);
        }
        return settings;
    }

    /**
     * 更新项目设置并应用到GitLab
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateProjectSettings(ProjectRepoUpdateRequest request) throws GitLabApiException {
        // 1. 验证项目
        GitlabProjectEntity project = gitlabProjectRepository.findOne(request.getProjectId());
        // Saves the request into the local settings row first. It then applies, in order, the
        // wildcard branch rule, the wildcard tag rule and the pre-merge options. rollbackFor
        // Exception undoes the local row on any failure, but protection rules already sent to
        // GitLab stay in place. A GitLab 403 becomes the maintainer-permission BusinessException,
        // and other GitLab errors become a RuntimeException.
        if (project == null) {
            throw new BusinessException("项目不存在");
        }
        // 2. 验证用户权限
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null) {
            throw new BusinessException("GitLab用户信息不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        Long gitlabProjectId = project.getGitlabProjectId();
        Project gitlabProject = gitLabApi.getProjectApi().getProject(project.getGitlabProjectId());
        // 4. 更新本地数据库设置
        try {
            GitlabProjectSettingEntity settings = updateLocalSettings(request);
            // 5. 应用分支保护规则
            applyBranchProtectionRules(gitlabProjectId, settings, gitLabApi);
            // 6. 应用Tag保护规则
            applyTagProtectionRules(gitlabProjectId, settings, gitLabApi);
            // 7. 处理PR预合并检查配置 - 使用已有的gitlabProject对象
            Boolean enablePrPremerge = request.getEnablePrPremergeCheck();
            gitlabProject = applyPreMergeSettings(gitlabProject, enablePrPremerge);
            // 8. GPG 设置暂未应用到GitLab
            Boolean enableGpgValidation = request.getEnableGpgValidation();
            Map<String, Object> gpgResult = new HashMap<>();
            // 9. 检查权限
            if(gitlabProject.getNamespace() != null && "group".equals(gitlabProject.getNamespace().getKind())) {
                // The pre-merge options are sent only here, after the group maintainer gate. The
                // branch and tag rules above were applied with the caller's token before this gate
                // ran.
                List<Member> members = gitLabApi.getProjectApi().getAllMembers(project.getGitlabProjectId());
                Member meMember = null;
                for (Member m : members) {
                    if (m.getId().equals(gitlabUser.getGitlabUserId())){
                        meMember = m;
                        break;
                    }
                }
                // 判断 meMember 的权限是否为 MAINTAINER 以上（包括 MAINTAINER/OWNER）
                if (meMember.getAccessLevel().toValue().intValue() >= AccessLevel.MAINTAINER.toValue().intValue()) {
                    gitlabApiService.getGitLabApi().getProjectApi().updateProject(gitlabProject);
                }else {
                    throw new BusinessException("权限不足，需要维护者或所有者权限");
                }
            }else {
                gitLabApi.getProjectApi().updateProject(gitlabProject);
            }

            logger.info("项目设置更新成功，项目ID: {}", request.getProjectId());
            return true;
        } catch (GitLabApiException e) {
            logger.error("更新项目设置失败，项目ID: {}", request.getProjectId(), e);
            if (e.getHttpStatus() == 403) {
                throw new BusinessException("权限不足，需要维护者或所有者权限");
            }
            throw new RuntimeException("更新项目设置失败: " + e.getMessage(), e);
        }
    }

    /**
     * 从GitLab同步项目设置
     */
    @Override
    public GitlabProjectSettingEntity syncFromGitLab(String projectId) {
        // Builds a new settings row from GitLab and saves it. Only the branch-creation flag is
        // derived, from the default branch's protection. A failed project fetch becomes a
        // RuntimeException. Failures inside analyzeGitLabSettings are only logged, so the row is
        // still saved with default values.
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        if (project == null) {
            throw new BusinessException("项目不存在");
        }
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        try {
            ProjectApi projectApi = gitLabApi.getProjectApi();
            RepositoryApi repositoryApi = gitLabApi.getRepositoryApi();
            ProtectedBranchesApi protectedBranchesApi = gitLabApi.getProtectedBranchesApi();
            Project gitlabProject = projectApi.getProject(project.getGitlabProjectId());
            // 创建设置对象
            GitlabProjectSettingEntity settings = new GitlabProjectSettingEntity();
            settings.setProjectId(projectId);
            settings.setGitlabProjectId(project.getGitlabProjectId());
            // 分析各种设置
            analyzeGitLabSettings(settings, gitlabProject, repositoryApi, protectedBranchesApi);
            projectSettingRepository.save(settings);
            logger.info("从GitLab同步项目设置成功，项目ID: {}", projectId);
            return settings;
        } catch (GitLabApiException e) {
            logger.error("从GitLab同步项目设置失败，项目ID: {}", projectId, e);
            throw new RuntimeException("同步项目设置失败: " + e.getMessage(), e);
        }
    }

    /**
     * 处理预合并检查设置
     */
    private Project applyPreMergeSettings(Project project, Boolean enablePreMerge) {
        // Turns the single pre-merge switch into several GitLab merge options on the given
        // project, which is changed in place and also returned. A null switch counts as disabled.
        // Disabling clears the pipeline, discussion and source-branch removal flags but leaves the
        // merge method as it was, and squash stays default-on in both cases.
        if (Boolean.TRUE.equals(enablePreMerge)) {
            // 启用预合并检查
            project.setOnlyAllowMergeIfPipelineSucceeds(true);  // CI通过后才能合并
            project.setOnlyAllowMergeIfAllDiscussionsAreResolved(true);  // 所有讨论必须解决
            project.setSquashOption(Constants.SquashOption.DEFAULT_ON);
            project.setRemoveSourceBranchAfterMerge(true);
            project.setMergeMethod(Project.MergeMethod.MERGE);
            logger.info("启用PR预合并检查，项目: {}", project.getName());
        } else {
            // 禁用预合并检查
            project.setOnlyAllowMergeIfPipelineSucceeds(false);  // 禁用CI通过后才能合并
            project.setOnlyAllowMergeIfAllDiscussionsAreResolved(false);  // 禁用所有讨论必须解决
            project.setSquashOption(Constants.SquashOption.DEFAULT_ON);
            project.setRemoveSourceBranchAfterMerge(false);
            logger.info("禁用PR预合并检查，项目: {}", project.getName());
        }
        return project;
    }

    /**
     * 更新本地数据库设置
     */
    private GitlabProjectSettingEntity updateLocalSettings(ProjectRepoUpdateRequest request) {
        // Copies request values onto the settings row, creating and saving a new row first if none
        // exists. Null flags keep the stored values. The branch and tag name patterns are always
        // overwritten, so a request without them clears any stored pattern, which turns name
        // validation off.
        String projectId = request.getProjectId();
        GitlabProjectSettingEntity settings = getProjectSettingByProjectId(projectId);
        if (settings == null) {
            GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
            settings = new GitlabProjectSettingEntity();
            settings.setProjectId(projectId);
            settings.setGitlabProjectId(project.getGitlabProjectId());
            projectSettingRepository.save(settings);
        }
        // 更新设置字段
        if (request.getDisableDevCreateBranch() != null) {
            settings.setDisableDevCreateBranch(request.getDisableDevCreateBranch());
        }
        if (request.getDisableDevCreateTag() != null) {
            settings.setDisableDevCreateTag(request.getDisableDevCreateTag());
        }
        if (request.getEnablePrPremergeCheck() != null) {
            settings.setEnablePrPremergeCheck(request.getEnablePrPremergeCheck());
        }
        if (request.getEnableGpgValidation() != null) {
            settings.setEnableGpgValidation(request.getEnableGpgValidation());
        }
        settings.setBranchNamePattern(request.getBranchNamePattern());
        settings.setTagNamePattern(request.getTagNamePattern());
        if (settings.getId() == null) {
            projectSettingRepository.save(settings);
        }
        return settings;
    }

    /**
     * 分析GitLab设置
     */
    private void analyzeGitLabSettings(GitlabProjectSettingEntity settings, Project gitlabProject,RepositoryApi repositoryApi, ProtectedBranchesApi protectedBranchesApi) throws GitLabApiException {
        // Only the protection rule named exactly like the default branch is examined. If the
        // project has no default branch, or that branch has no such rule, the settings stay as
        // they are. Any exception is logged and swallowed.
        Long projectId = gitlabProject.getId();
        try {
            // 分析分支权限设置
            String defaultBranch = gitlabProject.getDefaultBranch();
            if (StringUtils.isNotBlank(defaultBranch)) {
                List<ProtectedBranch> protectedBranches = protectedBranchesApi.getProtectedBranches(projectId);
                for (ProtectedBranch pb : protectedBranches) {
                    if (pb.getName().equals(defaultBranch)) {
                        analyzeBranchProtection(settings, pb);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("分析GitLab设置时出错", e);
        }
    }

    /**
     * 分析分支保护设置
     */
    private void analyzeBranchProtection(GitlabProjectSettingEntity settings, ProtectedBranch protectedBranch) {
        // 分析分支保护设置来确定设置状态
        BranchAccessLevel pushAccessLevel = protectedBranch.getPushAccessLevels().stream().findFirst().orElse(null);
        // Only the first push access level is used. Example: a first push level of 40 or 50 sets
        // disableDevCreateBranch to true, while 30 or an empty list sets it to false.
        BranchAccessLevel mergeAccessLevel = protectedBranch.getMergeAccessLevels().stream().findFirst().orElse(null);

        // 如果分支保护设置为MAINTAINER或更高，则认为开发者无法创建分支
        settings.setDisableDevCreateBranch(
                pushAccessLevel != null &&
                        pushAccessLevel.getAccessLevel().value >= AccessLevel.MAINTAINER.value
        );
    }
    /**
     * 应用分支保护规则
     */
    private void applyBranchProtectionRules(Long gitlabProjectId,
                                            GitlabProjectSettingEntity settings,
                                             GitLabApi gitLabApi) throws GitLabApiException {
        // Removes any existing "*" branch rule and, when disableDevCreateBranch is true, recreates
        // it with maintainer-only push and merge. Removing first means that switching the flag off
        // leaves no wildcard rule, and switching it on does not meet an earlier wildcard rule. A
        // failed unprotect is ignored; any other failure is logged and rethrown.
        ProtectedBranchesApi protectedBranchesApi = gitLabApi.getProtectedBranchesApi();
        ProjectApi projectApi = gitLabApi.getProjectApi();
        try {
            // 1. 获取项目（确保项目存在）
            projectApi.getProject(gitlabProjectId);
            // 2. 先移除已有的通配分支保护
            try {
                protectedBranchesApi.unprotectBranch(gitlabProjectId, "*");
            } catch (GitLabApiException e) {
            }
            // 3. 应用分支保护规则：
            if (Boolean.TRUE.equals(settings.getDisableDevCreateBranch())) {
                protectBranch(gitlabProjectId, "*", AccessLevel.MAINTAINER, AccessLevel.MAINTAINER, protectedBranchesApi);
            }
        } catch (Exception e) {
            logger.error("应用分支保护规则失败", e);
            throw e;
        }
    }

    /**
     * Protects one branch name or pattern and logs the levels used. GitLab failures go back to the
     * caller.
     */
    private void protectBranch(Long projectId, String branchName, AccessLevel pushAccessLevel, AccessLevel mergeAccessLevel, ProtectedBranchesApi protectedBranchesApi) throws GitLabApiException {
        protectedBranchesApi.protectBranch(projectId, branchName, pushAccessLevel, mergeAccessLevel);
        logger.info("分支保护规则已应用，分支: {}，推送权限: {}，合并权限: {}",
                branchName, pushAccessLevel, mergeAccessLevel);
    }
    /**
     * 应用Tag保护规则
     */
    private void applyTagProtectionRules(Long gitlabProjectId,
                                          GitlabProjectSettingEntity settings,
                                          GitLabApi gitLabApi) throws GitLabApiException {
        // Handles tags the same way: the "*" tag rule is dropped, and recreated with
        // maintainer-only creation when disableDevCreateTag is true. A failed unprotect is
        // ignored, and other failures are logged and rethrown.
        TagsApi tagsApi = gitLabApi.getTagsApi();
        try {
            try {
                tagsApi.unprotectTag(gitlabProjectId, "*");  // 尝试取消通配标签的保护状态
            } catch (GitLabApiException e) {
            }
            if (Boolean.TRUE.equals(settings.getDisableDevCreateTag())) {
                tagsApi.protectTag(gitlabProjectId,"*", AccessLevel.MAINTAINER);
                logger.info("分支Tag规则已应用，Tag: {}，创建权限: {}",
                        "*", AccessLevel.MAINTAINER);
            }
        } catch (Exception e) {
            logger.error("应用Tag保护规则失败", e);
            throw e;
        }
    }

    /**
     * 检查分支名是否符合正则表达式规则
     */
    @Override
    public boolean validateBranchName(String projectId, String branchName) {
        // The pattern must match the whole name, not just part of it. Example: with feature/.* the
        // name feature/login passes and hotfix/1 fails. No settings row, a blank pattern, or a
        // pattern that does not compile all return true, so validation is skipped rather than
        // blocking.
        GitlabProjectSettingEntity settings = getProjectSettingByProjectId(projectId);
        if (settings == null || StringUtils.isBlank(settings.getBranchNamePattern())) {
            return true;
        }
        try {
            Pattern pattern = Pattern.compile(settings.getBranchNamePattern());
            return pattern.matcher(branchName).matches();
        } catch (Exception e) {
            logger.error("验证分支名失败，正则表达式可能有误", e);
            return true;
        }
    }

    /**
     * 检查Tag名是否符合正则表达式规则
     */
    @Override
    public boolean validateTagName(String projectId, String tagName) {
        // Tag names follow the same rules with tagNamePattern: the whole name must match, and the
        // answer is true when there is no pattern or it does not compile.
        GitlabProjectSettingEntity settings = getProjectSettingByProjectId(projectId);
        if (settings == null || StringUtils.isBlank(settings.getTagNamePattern())) {
            return true;
        }
        try {
            Pattern pattern = Pattern.compile(settings.getTagNamePattern());
            return pattern.matcher(tagName).matches();
        } catch (Exception e) {
            logger.error("验证Tag名失败，正则表达式可能有误", e);
            return true;
        }
    }

    /**
     * 检查开发者是否可以创建分支
     */
    @Override
    public boolean canDeveloperCreateBranch(String projectId) {
        // Developers may create branches unless a settings row exists with the flag explicitly
        // true; a missing row or a null flag allows it. canDeveloperCreateTag applies the same
        // rule to the tag flag.
        GitlabProjectSettingEntity settings = getProjectSettingByProjectId(projectId);
        return settings == null || !Boolean.TRUE.equals(settings.getDisableDevCreateBranch());
    }

    /**
     * 检查开发者是否可以创建Tag
     */
    @Override
    public boolean canDeveloperCreateTag(String projectId) {
        GitlabProjectSettingEntity settings = getProjectSettingByProjectId(projectId);
        return settings == null || !Boolean.TRUE.equals(settings.getDisableDevCreateTag());
    }

    /**
     * 获取项目设置信息
     */
    @Override
    public Map<String, Object> getProjectSettings(String projectId) {
        // Flattens the settings row into a map for the client, and may create the row on first
        // use. Merge and pull-request fields are not included here; getPullRequestSet returns
        // those.
        GitlabProjectSettingEntity settings = getOrCreateSettings(projectId);
        Map<String, Object> result = new HashMap<>();
        result.put("id", settings.getId());
        result.put("projectId", settings.getProjectId());
        result.put("gitlabProjectId", settings.getGitlabProjectId());
        result.put("disableDevCreateBranch", settings.getDisableDevCreateBranch());
        result.put("disableDevCreateTag", settings.getDisableDevCreateTag());
        result.put("enablePrPremergeCheck", settings.getEnablePrPremergeCheck());
        result.put("enableGpgValidation", settings.getEnableGpgValidation());
        result.put("branchNamePattern", settings.getBranchNamePattern());
        result.put("tagNamePattern", settings.getTagNamePattern());
        result.put("createTime", settings.getCreateTime());
        return result;
    }

    /**
     * 根据系统项目ID获取项目设置
     */
    @Override
    public GitlabProjectSettingEntity getProjectSettingByProjectId(String projectId) {
        // Soft-deleted rows are ignored because only the normal delFlag matches. The repository
        // returns a single entity, so at most one live row per project is expected.
        return projectSettingRepository.findByProjectIdAndDelFlag(projectId, CommonEnum.NORMAL.getCode());
    }

    /**
     * 获取GitLab项目的WebHook列表
     */
    @Override
    public List<ProjectHook> getWebhooks(String projectId) throws GitLabApiException {
        // 获取当前用户的GitLab信息
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        // Hooks are listed with the caller's own token, so that user's GitLab rights decide
        // whether the call succeeds. Any GitLabApiException goes back to the caller.
        if (gitlabUser == null) {
            throw new BusinessException("GitLab用户信息不存在");
        }
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        ProjectApi projectApi = gitLabApi.getProjectApi();
        List<ProjectHook> hooks = projectApi.getHooks(project.getGitlabProjectId());
        return hooks;
    }

    /**
     * 创建新的WebHook
     */
    @Override
    public Boolean createWebhook(ProjectWebhookCreateRequest request)
    {
        // Builds the hook from the request. SSL verification defaults to on when not given, and
        // each event flag and the branch filter are set only when present, leaving GitLab's
        // defaults otherwise. The URL, SSL flag and secret token are passed both inside the hook
        // object and as separate addHook arguments. GitLab errors become a BusinessException with
        // GitLab's message.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null) {
            throw new BusinessException("GitLab用户信息不存在");
        }
        GitlabProjectEntity project = gitlabProjectRepository.findOne(request.getProjectId());
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        ProjectHook hookConfig = new ProjectHook();
        hookConfig.setUrl(request.getUrl());
        boolean enableSslVerification = (request.getEnableSslVerification() == null || request.getEnableSslVerification());
        hookConfig.setEnableSslVerification(enableSslVerification);
        if (request.getSecretToken() != null) {
            hookConfig.setToken(request.getSecretToken());
        }
        if (request.getPushEvents() != null) hookConfig.setPushEvents(request.getPushEvents());
        if (request.getTagPushEvents() != null) hookConfig.setTagPushEvents(request.getTagPushEvents());
        if (request.getMergeRequestsEvents() != null) hookConfig.setMergeRequestsEvents(request.getMergeRequestsEvents());
        if (request.getIssuesEvents() != null) hookConfig.setIssuesEvents(request.getIssuesEvents());
        if (request.getWikiPageEvents() != null) hookConfig.setWikiPageEvents(request.getWikiPageEvents());
        if (request.getPipelineEvents() != null) hookConfig.setPipelineEvents(request.getPipelineEvents());
        if (request.getJobEvents() != null) hookConfig.setJobEvents(request.getJobEvents());
        if (request.getDeploymentEvents() != null) hookConfig.setDeploymentEvents(request.getDeploymentEvents());
        if (request.getReleasesEvents() != null) hookConfig.setReleasesEvents(request.getReleasesEvents());
        if (request.getPushEventsBranchFilter() != null) hookConfig.setPushEventsBranchFilter(request.getPushEventsBranchFilter());
        // 创建Webhook
        ProjectHook createdHook = null;
        try {
            createdHook = gitLabApi.getProjectApi().addHook(
                    project.getGitlabProjectId(),
                    hookConfig.getUrl(),
                    hookConfig,
                    enableSslVerification,
                    request.getSecretToken()
            );
        } catch (GitLabApiException e) {
            throw new BusinessException(e.getMessage());
        }
        logger.info("成功创建Webhook，项目ID: {}, Webhook ID: {}, URL: {}",
                request.getProjectId(), createdHook.getId(), createdHook.getUrl());
        return true;
    }

    /**
     * 更新现有的WebHook
     */
    @Override
    public Boolean updateWebhook(ProjectWebhookUpdateRequest request) throws GitLabApiException {
        // Merges the request onto an existing hook and sends the result with modifyHook. Each
        // field takes the request value when present and the hook's current value otherwise. The
        // project id and webhook id are required, and a missing hook (404) becomes a
        // RuntimeException that names the id.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null) {
            throw new BusinessException("GitLab用户信息不存在");
        }
        if (request.getProjectId() == null) {
            throw new BusinessException("项目ID不能为空");
        }
        if (request.getWebhookId() == null) {
            throw new BusinessException("Webhook ID不能为空");
        }
        GitlabProjectEntity project = gitlabProjectRepository.findOne(request.getProjectId());
        if (project == null) {
            throw new BusinessException("项目不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        ProjectApi projectApi = gitLabApi.getProjectApi();
        ProjectHook existingHook;
        try {
            existingHook = projectApi.getHook(project.getGitlabProjectId(), request.getWebhookId());
            logger.info("找到现有Webhook，ID: {}, URL: {}, 项目ID: {}",
                    existingHook.getId(), existingHook.getUrl(), request.getProjectId());
        } catch (GitLabApiException e) {
            if (e.getHttpStatus() == 404) {
                throw new RuntimeException("Webhook不存在，ID: " + request.getWebhookId());
            }
            throw e;
        }
        // A fresh ProjectHook is filled rather than editing existingHook, so every field sent is
        // picked explicitly from one of the two sources.
        ProjectHook hookToUpdate = new ProjectHook();
        hookToUpdate.setId(existingHook.getId());
        hookToUpdate.setProjectId(existingHook.getProjectId());
        // 2.1 Webhook地址
        if (StringUtils.isNotBlank(request.getUrl())) {
            // Blank strings count as absent for the URL, token and branch filter. The event flags
            // count only null as absent, so false switches an event off.
            hookToUpdate.setUrl(request.getUrl());
        } else {
            hookToUpdate.setUrl(existingHook.getUrl()); // 保持原值
        }
        // 2.2 验证SSL证书设置
        if (request.getEnableSslVerification() != null) {
            hookToUpdate.setEnableSslVerification(request.getEnableSslVerification());
        } else {
            hookToUpdate.setEnableSslVerification(existingHook.getEnableSslVerification());
        }
        // 2.3 密钥Token
        if (StringUtils.isNotBlank(request.getSecretToken())) {
            hookToUpdate.setToken(request.getSecretToken());
        } else {
            hookToUpdate.setToken(existingHook.getToken()); // 保持原值
        }
        // 2.4 触发事件配置
        hookToUpdate.setPushEvents(request.getPushEvents() != null ? request.getPushEvents() : existingHook.getPushEvents());
        hookToUpdate.setTagPushEvents(request.getTagPushEvents() != null ? request.getTagPushEvents() : existingHook.getTagPushEvents());
        hookToUpdate.setMergeRequestsEvents(request.getMergeRequestsEvents() != null ? request.getMergeRequestsEvents() : existingHook.getMergeRequestsEvents());
        hookToUpdate.setIssuesEvents(request.getIssuesEvents() != null ? request.getIssuesEvents() : existingHook.getIssuesEvents());
        hookToUpdate.setWikiPageEvents(request.getWikiPageEvents() != null ? request.getWikiPageEvents() : existingHook.getWikiPageEvents());
        hookToUpdate.setPipelineEvents(request.getPipelineEvents() != null ? request.getPipelineEvents() : existingHook.getPipelineEvents());
        hookToUpdate.setJobEvents(request.getJobEvents() != null ? request.getJobEvents() : existingHook.getJobEvents());
        hookToUpdate.setDeploymentEvents(request.getDeploymentEvents() != null ? request.getDeploymentEvents() : existingHook.getDeploymentEvents());
        hookToUpdate.setReleasesEvents(request.getReleasesEvents() != null ? request.getReleasesEvents() : existingHook.getReleasesEvents());
        // 2.5 分支过滤
        if (StringUtils.isNotBlank(request.getPushEventsBranchFilter())) {
            hookToUpdate.setPushEventsBranchFilter(request.getPushEventsBranchFilter());
        } else if (StringUtils.isNotBlank(existingHook.getPushEventsBranchFilter())) {
            hookToUpdate.setPushEventsBranchFilter(existingHook.getPushEventsBranchFilter()); // 保持原值
        }
        // When neither the request nor the existing hook has a branch filter, the field is left
        // unset on the update.
        ProjectHook updatedHook = projectApi.modifyHook(hookToUpdate);
        logger.info("成功更新Webhook，项目ID: {}, Webhook ID: {}, URL: {}",
                request.getProjectId(), updatedHook.getId(), updatedHook.getUrl());
        return true;
    }

    /**
     * 删除WebHook
     */
    @Override
    public Boolean removeWebhook(String projectId, Long hookId) {
        // Deletes a hook with the caller's token. A GitLab failure is logged and reported as false
        // instead of thrown.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null) {
            throw new BusinessException("GitLab用户信息不存在");
        }
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        ProjectApi projectApi = gitLabApi.getProjectApi();
        try {
            projectApi.deleteHook(project.getGitlabProjectId(), hookId);
        } catch (GitLabApiException e) {
            logger.error("删除Webhook失败，项目ID: {}, hookID: {}", projectId, hookId, e);
            return false;
        }
        logger.info("删除Webhook成功，项目ID: {}, hookID: {}", projectId, hookId);
        return true;
    }

    /**
     * Builds a page of audit entries from GitLab project events: fetch, convert, filter by search,
     * type and operator, sort by time, then cut one page. All filtering and paging happen in
     * memory, and total is the count after filtering but before paging. Example: 57 matching
     * events with page 2 and perPage 20 return entries 21 to 40 and total 57.
     */
    @Override
    public PaginatedResponse<AuditLogResponse> getLogs(ProjectLogsRequest request) throws GitLabApiException {
        logger.info("获取审计日志，项目ID: {}, 搜索: {}, 类型: {}, 操作者: {}",
                request.getProjectId(), request.getSearch(), request.getLogType(), request.getOperatorId());
        PaginatedResponse<AuditLogResponse> response = new PaginatedResponse<>();
        // 1. 获取当前用户的GitLab信息
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null) {
            throw new BusinessException("GitLab用户信息不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        // 2. 获取GitLab审计日志（使用GitLab Events API）
        List<Event> events = getGitLabEvents(gitLabApi, request);
        // 3. 转换为AuditLogResponse列表
        List<AuditLogResponse> logs = convertToAuditLogs(events, request);
        // 4. 应用过滤条件
        List<AuditLogResponse> filteredLogs = applyFilters(logs, request);
        // 5. 应用排序
        filteredLogs.sort(getComparator(request));
        // 6. 应用分页
        List<AuditLogResponse> pagedLogs = applyPagination(filteredLogs, request);
        // 7. 构建响应
        response.setData(pagedLogs);
        response.setTotal(filteredLogs.size());
        response.setPage(request.getPage());
        response.setPerPage(request.getPerPage());
        return response;
    }

    @Override
    public List<String> getAvailableLogTypes(String projectId) throws GitLabApiException {
        // Collects the distinct, non-blank action names from the project's events of the last 30
        // days, sorted alphabetically. gitlab4j's getProjectEvents takes the before bound fourth
        // and the after bound fifth, so the window runs from 30 days ago up to now.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null) {
            throw new BusinessException("GitLab用户信息不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        Date after = getDateDaysAgo(30);

        // 获取最近30天的事件
        List<Event> events = gitLabApi.getEventsApi().getProjectEvents(
                project.getGitlabProjectId(),
                null,
                null,
                new Date(),
                after,
                Constants.SortOrder.DESC
        );
        if (events == null || events.isEmpty()) {
            return Collections.emptyList();
        }
        return events.stream()
                .map(Event::getActionName)
                .filter(org.springframework.util.StringUtils::hasText)
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * 更新项目模块设置（拉取请求/讨论）
     */
    @Override
    @Transactional
    public boolean updateProjectModule(String projectId, Boolean pullRequestEnabled, Boolean discussEnabled) {
        // Stores the pull-request and discussion toggles only in the local settings row; nothing
        // is sent to GitLab. Null arguments keep the stored values, and a missing row is created
        // first. getBasic reads these two flags back.
        GitlabProjectSettingEntity settings = getProjectSettingByProjectId(projectId);
        if (settings == null) {
            GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
            settings = new GitlabProjectSettingEntity();
            settings.setProjectId(projectId);
            settings.setGitlabProjectId(project.getGitlabProjectId());
            projectSettingRepository.save(settings);
        }
        // 更新拉取请求设置
        if (pullRequestEnabled != null) {
            settings.setPullRequestEnabled(pullRequestEnabled);
        }
        // 更新讨论设置
        if (discussEnabled != null) {
            settings.setDiscussEnabled(discussEnabled);
        }
        // 保存设置
        if (settings.getId() == null) {
            projectSettingRepository.save(settings);
        }
        return true;
    }

    @Override
    @Transactional
    public Boolean removeProject(String id) {
        // Deletes the project in GitLab with the caller's token, and marks the local row deleted
        // only after that succeeds. A GitLab failure returns false and leaves the local row
        // unchanged. The delFlag change on the managed entity is written at commit.
        GitlabProjectEntity updateEntity = gitlabProjectRepository.findOne(id);
        GitlabUserEntity gitLabUserEntity = gitlabUserService.getCurrentUser();
        if (gitLabUserEntity == null || StringUtils.isBlank(gitLabUserEntity.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitLabUserEntity.getGitlabToken());
        try {
            gitLabApi.getProjectApi().deleteProject(updateEntity.getGitlabProjectId());
        } catch (GitLabApiException e) {
            logger.error("删除项目失败，项目ID: {}", id, e);
            return false;
        }
        updateEntity.setDelFlag(CommonEnum.DELETED.getCode());
        return true;
    }

    /**
     * 修改项目的path路径（不更改名称）
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> updateProjectPath(String projectId, String path) throws GitLabApiException {
        // Changes the project's URL path within its namespace, without renaming the project. An
        // unchanged path returns code 200 without a message and without any update. After the
        // update, the HTTP and SSH clone URLs, full path and web URL are copied from GitLab's
        // response onto the local row, so the stored links follow the change.
        Map<String, Object> result = new HashMap<>();
        GitlabProjectEntity updateEntity = gitlabProjectRepository.findOne(projectId);
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        ProjectApi projectApi = gitLabApi.getProjectApi();
        // 1. 获取当前项目信息
        Project currentProject = projectApi.getProject(updateEntity.getGitlabProjectId());
        // 2. 检查是否需要更新
        if (currentProject.getPath().equals(path)) {
            result.put("code",200);
            return result;
        }
        // 3. 检查路径是否已被占用
        if (!isPathAvailable(gitLabApi, currentProject.getNamespace().getFullPath(), path)) {
            // Reached when isPathAvailable finds a project at namespace plus path; for example
            // namespace team-a and path tools checks team-a/tools. Other GitLab errors from that
            // check propagate as GitLabApiException instead.
            throw new BusinessException("路径已被占用或无效");
        }
        // 4. 更新项目路径
        currentProject.setPath(path);
        // 5. 调用GitLab API更新项目
        currentProject = projectApi.updateProject(currentProject);
        updateEntity.setHttpUrlToRepo(currentProject.getHttpUrlToRepo());
        updateEntity.setSshUrlToRepo(currentProject.getSshUrlToRepo());
        updateEntity.setProjectPath(currentProject.getPathWithNamespace());
        updateEntity.setProjectWebUrl(currentProject.getWebUrl());
        result.put("code",200);
        result.put("msg","更改路径成功");
        return result;
    }

    /**
     * 修改项目归档:归档后项目将被锁定，无法进行实际上任何修改。
     */
    @Override
    public boolean updateProjectArchive(String projectId, Boolean archive) {
        // Archives or unarchives the project in GitLab with the caller's token. archive is
        // unboxed, so it must not be null. GitLab errors are logged and reported as false, and
        // nothing is stored locally.
        GitlabProjectEntity updateEntity = gitlabProjectRepository.findOne(projectId);
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if ( gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        ProjectApi projectApi = gitLabApi.getProjectApi();
        try {
            Project project = projectApi.getProject(updateEntity.getGitlabProjectId());
            if (archive) {
                projectApi.archiveProject(project);
            } else {
                projectApi.unarchiveProject(project);
            }
        } catch (GitLabApiException e) {
            logger.error("项目归档修改失败，项目ID: {}", projectId, e);
            return false;
        }
        return true;
    }

    /**
     * 镜像仓库推送，添加一个镜像项目仓库地址，并会立刻推送
     */
    @Override
    public RemoteMirror mirroringRepositories(ProjectMirroringRepositoriesRequest request) {
        // Adds a push mirror whose target URL carries credentials built by buildAuthenticatedUrl.
        // enabled defaults to true, and protected-branches-only and keep-divergent-refs default to
        // false. A failure to create the mirror becomes a generic BusinessException.
        RemoteMirror remoteMirror;
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if ( gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        ProjectApi projectApi = gitLabApi.getProjectApi();
        GitlabProjectEntity project = gitlabProjectRepository.findOne(request.getProjectId());
        try {
            // 1. 验证镜像数量是否超过5个
            List<RemoteMirror> remoteMirrors = gitLabApi.getProjectApi().getRemoteMirrors(project.getGitlabProjectId());
            // Five existing mirrors already reach the limit, so a sixth is refused. A GitLab error
            // while listing is swallowed by the catch below and creation is attempted anyway; the
            // BusinessExceptions raised here are not caught by it.
            if (remoteMirrors != null && remoteMirrors.size()>=5){
                throw new BusinessException("镜像仓库推送同时支持不超过5个");
            }
            // 2.验证已存在镜像
            for (RemoteMirror mirror : remoteMirrors) {
                // GitLab returns mirror URLs with the credential part masked as asterisks. Both
                // masked forms, user plus password or token alone, are stripped so that the rest
                // can be compared with the plain target URL, and a target that already has a
                // mirror is refused.
                String remoteUrl = mirror.getUrl().replaceAll("\\*\\*\\*\\*\\*:\\*\\*\\*\\*\\*@", "")
                        .replaceAll("\\*\\*\\*\\*\\*@", "");
                if (remoteUrl.equals(request.getTargetUrl())){
                    throw new BusinessException("项目地址已存在");
                }
            }
        }catch (GitLabApiException e){
        }
        // 2. 构建认证URL
        String authenticatedUrl = buildAuthenticatedUrl(request);
        // 3. 设置默认值
        Boolean enabled = request.getEnabled() == null || request.getEnabled();
        Boolean onlyProtectedBranchess = request.getOnlyProtectedBranchess() != null && request.getOnlyProtectedBranchess();
        Boolean keepDivergentRefss = request.getKeepDivergentRefss() != null && request.getKeepDivergentRefss();
        try {
            // 4. 调用GitLab API创建Remote Mirror
            remoteMirror= projectApi.createRemoteMirror(
                    project.getGitlabProjectId(),
                    authenticatedUrl,
                    enabled,
                    onlyProtectedBranchess,
                    keepDivergentRefss
            );

        } catch (GitLabApiException e) {
            throw new BusinessException("添加镜像失败");
        }
        return remoteMirror;
    }

    @Override
    public List<RemoteMirror> getRemoteMirrors(String projectId) throws GitLabApiException {
        // Lists the project's remote mirrors with the caller's token; GitLab errors go back to the
        // caller.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if ( gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        List<RemoteMirror> remoteMirrors = gitLabApi.getProjectApi().getRemoteMirrors(project.getGitlabProjectId());
        return remoteMirrors;
    }

    @Override
    public boolean triggerRemoteMirrorSync(String projectId, Long mirrorId) throws GitLabApiException {
        // Reads the mirror through ExtendedProjectApi, then writes it back through
        // updateRemoteMirror with enabled forced to true. The protected-branch and divergent-ref
        // flags keep the values just read. GitLab errors are rethrown unchanged.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        ProjectApi projectApi = gitLabApi.getProjectApi();
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        try {
            // ⚠️ 关键：因为 enabled 参数必须为 true 才能触发同步
            ExtendedProjectApi extendedProjectApi = new ExtendedProjectApi(gitLabApi);
            // 先获取现有镜像配置
            RemoteMirror remoteMirror = extendedProjectApi.getRemoteMirror(project.getGitlabProjectId(), mirrorId);
            // 确保 enabled 为 true（触发同步所必需）
            remoteMirror = projectApi.updateRemoteMirror(
                    project.getGitlabProjectId(),
                    mirrorId,
                    true,  // 必须设为 true
                    remoteMirror.getOnlyProtectedBranches(),
                    remoteMirror.getKeepDivergentRefs()
            );
        } catch (GitLabApiException e) {
            throw e;
        }
        return true;
    }

    @Override
    public boolean deleteRemoteMirror(String projectId, Long mirrorId) throws GitLabApiException {
            // Deletes one mirror through ExtendedProjectApi with the caller's token. Errors
            // propagate, and if none occurs the method returns true.
            GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
            if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
                throw new BusinessException("GitLab用户信息或Token不存在");
            }
            GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
            ProjectApi projectApi = gitLabApi.getProjectApi();
            GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
            ExtendedProjectApi extendedProjectApi = new ExtendedProjectApi(gitLabApi);
            extendedProjectApi.deleteRemoteMirror(project.getGitlabProjectId(), mirrorId);
            return true;
    }

    /**
     * 保护分支
     */
    @Override
    public ProtectedBranch protectBranch(ProjectProtectBranchRequest request) {
        // Protects one branch or pattern, with push and merge levels given as text. An existing
        // rule for the same name stops the request. An error from that lookup, such as when the
        // name has no rule, is ignored so the flow continues. A failure while protecting becomes a
        // generic BusinessException.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if ( gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(request.getProjectId());
        ProtectedBranchesApi protectedBranchesApi = gitLabApi.getProtectedBranchesApi();
        // 1. 先查GitLab是否已经存在保护分支
        try {
            ProtectedBranch protectedBranchExist = protectedBranchesApi.getProtectedBranch(project.getGitlabProjectId(),request.getBranchName());
            if (protectedBranchExist != null){
                throw new BusinessException("保护分支已存在");
            }
        } catch (GitLabApiException e) {
        }
        // Any rule left for the name is removed before protecting, and errors from that removal
        // are ignored.
        try {
                protectedBranchesApi.unprotectBranch(project.getGitlabProjectId(), request.getBranchName());
        } catch (GitLabApiException e) {
        }
        // 2. 转换字符串到 AccessLevel
        AccessLevel pushAccessLevel;
        // Level names are lower-cased with Locale.ROOT, so matching does not depend on the server
        // locale, and the value must not be null. Unknown names fall back to maintainer:
        // "Developer" gives DEVELOPER, "owner" gives MAINTAINER.
        switch (request.getPushAccessLevel().toLowerCase(Locale.ROOT)) {
            case "developer":
                pushAccessLevel = AccessLevel.DEVELOPER;
                break;
            case "maintainer":
                pushAccessLevel = AccessLevel.MAINTAINER;
                break;
            case "none":
                pushAccessLevel = AccessLevel.NONE;
                break;
            default:
                pushAccessLevel = AccessLevel.MAINTAINER;
        }
        AccessLevel mergeAccessLevel;
        // Merge levels use the same mapping and the same maintainer fallback as push levels.
        switch (request.getMergeAccessLevel().toLowerCase(Locale.ROOT)) {
            case "developer":
                mergeAccessLevel = AccessLevel.DEVELOPER;
                break;
            case "maintainer":
                mergeAccessLevel = AccessLevel.MAINTAINER;
                break;
            case "none":
                mergeAccessLevel = AccessLevel.NONE;
                break;
            default:
                mergeAccessLevel = AccessLevel.MAINTAINER;
        }
        try {
            ProtectedBranch protectedBranch = protectedBranchesApi.protectBranch(project.getGitlabProjectId(), request.getBranchName(), pushAccessLevel, mergeAccessLevel);
            return protectedBranch;
        } catch (GitLabApiException e) {
            logger.error("保护分支失败", e);
            throw new BusinessException("保护分支失败");
        }
    }

    /**
     * 保护Tag
     */
    @Override
    public ProtectedTag protectTag(ProjectProtectTagRequest request) {
        // Protects one tag name or pattern, with the creation level given as text and mapped like
        // the branch levels, maintainer being the fallback. Every failure, including the
        // already-protected case and GitLab errors, is logged and answered with null, so callers
        // must treat null as failure.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if ( gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(request.getProjectId());
        TagsApi tagsApi = gitLabApi.getTagsApi();
        try {
            ProtectedTag protectedTagExist = tagsApi.getOptionalProtectedTag(project.getGitlabProjectId(),request.getTagName()).orElse(null);
            if(protectedTagExist != null){
                throw new BusinessException("保护Tag已存在");
            }
            try {
                tagsApi.unprotectTag(project.getGitlabProjectId(), request.getTagName());
            } catch (GitLabApiException e) {
            }
            AccessLevel createAccessLevel = null;
            switch (request.getCreateAccessLevel().toLowerCase(Locale.ROOT)) {
                case "developer":
                    createAccessLevel = AccessLevel.DEVELOPER;
                    break;
                case "maintainer":
                    createAccessLevel = AccessLevel.MAINTAINER;
                    break;
                case "none":
                    createAccessLevel = AccessLevel.NONE;
                    break;
                default:
                    createAccessLevel = AccessLevel.MAINTAINER;
            }
            ProtectedTag protectedTag = tagsApi.protectTag(project.getGitlabProjectId(), request.getTagName(), createAccessLevel);
            return protectedTag;
        } catch (Exception e) {
            logger.error("保护Tag失败", e);
            return null;
        }
    }

    @Override
    public List<ProtectedTag> getProtectTags(String projectId) {
        // Returns the project's protected tags with the caller's token. On a GitLab error it logs
        // and returns null rather than an empty list.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        TagsApi tagsApi = gitLabApi.getTagsApi();
        try {
            List<ProtectedTag> protectedTags = tagsApi.getProtectedTags(project.getGitlabProjectId());
            return protectedTags;
        } catch (GitLabApiException e) {
            logger.error("获取保护tag列表失败", e);
            return null;
        }
    }

    @Override
    public List<ProtectedBranch> getProtectBranchs(String projectId) {
        // Returns protected branch rules without the "*" wildcard, which
        // applyBranchProtectionRules manages from the settings flag. Only rules for named branches
        // or other patterns appear, and a GitLab error gives null.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        ProtectedBranchesApi protectedBranchesApi = gitLabApi.getProtectedBranchesApi();
        try {
            List<ProtectedBranch> protectedBranches = protectedBranchesApi.getProtectedBranches(project.getGitlabProjectId());
            //排除掉通配分支规则
            return protectedBranches.stream()
                    .filter(branch -> !"*".equals(branch.getName()))
                    .collect(Collectors.toList());
        } catch (GitLabApiException e) {
            logger.error("获取保护tag列表失败", e);
            return null;
        }
    }

    @Override
    public boolean removeProtectBranch(String projectId, String branchName) {
        // Removes protection for the named branch or pattern, reporting any GitLab error as false
        // instead of throwing. removeProtectTag below does the same for tags.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        ProtectedBranchesApi protectedBranchesApi = gitLabApi.getProtectedBranchesApi();
        try {
            protectedBranchesApi.unprotectBranch(project.getGitlabProjectId(),branchName);
            return true;
        } catch (GitLabApiException e) {
            return false;
        }
    }

    @Override
    public boolean removeProtectTag(String projectId, String tagName) {
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        TagsApi tagsApi = gitLabApi.getTagsApi();
        try {
            tagsApi.unprotectTag(project.getGitlabProjectId(), tagName);
            return true;
        } catch (GitLabApiException e) {
            return false;
        }
    }

    /**
     * 查询操作日志
     */
    @Override
    public PaginatedResponse<AuditLog> getAuditLogs(ProjectAuditLogsRequest request) {
        // 构建查询条件
        Specification<AuditLog> spec = buildQueryWrapper(request);
        // 解析排序条件
        String sortDirection = StringUtils.isNotBlank(request.getSortDirection()) ?
                request.getSortDirection().toLowerCase() : "desc";
        // 创建分页对象
        int pageNum = request.getPage() <= 0 ? 1 : request.getPage();
        // Queries the local audit-log table sorted by createTime: descending by default, ascending
        // only when the request asks for "asc" in any letter case. Pages are 1-based for the
        // caller and turned into Spring's 0-based index. Example: page 0 and perPage 0 become page
        // 1 of size 10, which is PageRequest index 0.
        int pageSize = request.getPerPage() <= 0 ? 10 : request.getPerPage();
        PageRequest pr = PageRequest.of(pageNum - 1, pageSize, "asc".equals(sortDirection) ? Sort.Direction.ASC : Sort.Direction.DESC, "createTime");
        // 执行查询
        Page<AuditLog> page = auditLogRepository.findAll(spec, pr);
        PaginatedResponse<AuditLog> response = new PaginatedResponse<>();
        response.setData(page.getContent());
        response.setPage(pageNum);
        response.setPerPage(pageSize);
        response.setTotal(page.getTotalElements());
        response.setTotalPages(page.getTotalPages());
        return response;
    }

    /**
     * 更改合并方式
     */
    @Override
    @Transactional
    public Boolean mergeMethodUpdate(ProjectMergeMethodRequest request) throws GitLabApiException {
        // Maps a numeric merge-method code onto GitLab and stores the same code locally. Codes 1
        // and 2 both give a plain merge commit, 3 gives rebase merge and 4 gives fast-forward. Any
        // other code leaves GitLab's method as it was but is still saved. The switch unboxes the
        // code, so it must not be null.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(request.getProjectId());
        ProjectApi projectApi = gitLabApi.getProjectApi();
        Project gitlabProject = projectApi.getProject(project.getGitlabProjectId());
        switch (request.getMergeMethod()){
            case 1:
                gitlabProject.setMergeMethod(Project.MergeMethod.MERGE);
                break;
            case 2:
                gitlabProject.setMergeMethod(Project.MergeMethod.MERGE);
                break;
            case 3:
                gitlabProject.setMergeMethod(Project.MergeMethod.REBASE_MERGE);
                break;
            case 4:
                gitlabProject.setMergeMethod(Project.MergeMethod.FF);
                break;
        }
        // 检查权限
        if(gitlabProject.getNamespace() != null && "group".equals(gitlabProject.getNamespace().getKind())) {
            // For group projects the caller must hold maintainer level before the update is sent
            // with the no-argument client. The settings row is changed only after the GitLab write
            // succeeds.
            List<Member> members = gitLabApi.getProjectApi().getAllMembers(project.getGitlabProjectId());
            Member meMember = null;
            for (Member m : members) {
                if (m.getId().equals(gitlabUser.getGitlabUserId())){
                    meMember = m;
                    break;
                }
            }
            // 判断 meMember 的权限是否为 MAINTAINER 以上（包括 MAINTAINER/OWNER）
            if (meMember.getAccessLevel().toValue().intValue() >= AccessLevel.MAINTAINER.toValue().intValue()) {
                gitlabApiService.getGitLabApi().getProjectApi().updateProject(gitlabProject);
            }else {
                throw new BusinessException("权限不足，需要维护者或所有者权限");
            }
        }else {
            projectApi.updateProject(gitlabProject);
        }
        // 保存设置
        GitlabProjectSettingEntity settings = getProjectSettingByProjectId(request.getProjectId());
        // A missing settings row is created before the code is set. getPullRequestSet later reads
        // this stored code rather than GitLab's merge method.
        if (settings == null) {
            settings = new GitlabProjectSettingEntity();
            settings.setProjectId(request.getProjectId());
            settings.setGitlabProjectId(project.getGitlabProjectId());
            projectSettingRepository.save(settings);
        }
        settings.setMergeMethod(request.getMergeMethod());
        if (settings.getId() == null) {
            projectSettingRepository.save(settings);
        }
        return true;
    }

    /**
     * 合并检查
     */
    @Override
    public Boolean mergeChecksUpdate(ProjectMergeChecksRequest request) throws GitLabApiException {
        // Only the pipeline-must-succeed flag is applied, and a null value sends the project back
        // unchanged. No settings row is written, so getPullRequestSet reads this flag from GitLab.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(request.getProjectId());
        ProjectApi projectApi = gitLabApi.getProjectApi();
        Project gitlabProject = projectApi.getProject(project.getGitlabProjectId());
        if (request.getPipelineMustSucceed() != null) {
            gitlabProject.setOnlyAllowMergeIfPipelineSucceeds(request.getPipelineMustSucceed());
        }
        gitLabApi.getProjectApi().updateProject(gitlabProject);
        return true;
    }

    /**
     * 合并请求设置--获取
     */
    @Override
    public Map<String, Object> getPullRequestSet(String projectId) throws GitLabApiException {
        // Combines GitLab values (pipeline requirement, approvals) with the locally stored
        // pull-request settings. The merge method is the stored code, not GitLab's. The settings
        // row may be created on first use through getOrCreateSettings.
        Map<String, Object> result = new HashMap<>();
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        GitlabProjectSettingEntity settings = getOrCreateSettings(projectId);

        ProjectApi projectApi = gitLabApi.getProjectApi();
        Project gitlabProject = projectApi.getProject(project.getGitlabProjectId());
        result.put("mergeMethod",settings.getMergeMethod());
        result.put("pipelineMustSucceed",gitlabProject.getOnlyAllowMergeIfPipelineSucceeds());
        result.put("enablePreventAuthorMerge",gitlabProject.getApprovalsBeforeMerge() != null && gitlabProject.getApprovalsBeforeMerge() > 0);

        result.put("prTitlePrefix",settings.getPrTitlePrefix());
        result.put("enablePreventAuthorMerge",settings.getEnablePreventAuthorMerge());
        result.put("allowMaintainerToPush",settings.getAllowMaintainerToPush());
        result.put("afterDisablingPrAllowedReopened",settings.getAfterDisablingPrAllowedReopened());
        result.put("autoMergedPrSignClose",settings.getAutoMergedPrSignClose());
        return result;
    }

    /**
     * 合并请求设置
     */
    @Override
    @Transactional
    public Boolean setPullRequests(ProjectPullRequestsRequest request) throws GitLabApiException {
        // Applies pull-request options partly to GitLab and partly to the settings row.
        // prTitlePrefix becomes GitLab's merge-commit template. enablePreventAuthorMerge true
        // requires one approval, and false clears the requirement. The remaining flags are stored
        // only locally. Null request fields leave both sides unchanged, and the GitLab project is
        // written last.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(request.getProjectId());
        ProjectApi projectApi = gitLabApi.getProjectApi();
        // 获取GitLab项目
        Project gitlabProject = projectApi.getProject(project.getGitlabProjectId());
        Long gitlabProjectId = gitlabProject.getId();
        // 获取项目设置实体
        GitlabProjectSettingEntity settings = getProjectSettingByProjectId(request.getProjectId());
        if (settings == null) {
            settings = new GitlabProjectSettingEntity();
            settings.setProjectId(request.getProjectId());
            settings.setGitlabProjectId(gitlabProjectId);
            projectSettingRepository.save(settings);
        }
        // 更新GitLab项目设置（使用GitLab支持的字段）
        if (request.getPrTitlePrefix() != null) {
            // GitLab支持合并提交消息模板
            gitlabProject.setMergeCommitTemplate(request.getPrTitlePrefix());
            settings.setPrTitlePrefix(request.getPrTitlePrefix());
        }
        if (request.getEnablePreventAuthorMerge() != null) {
            // 设置合并前所需批准数量
            if (request.getEnablePreventAuthorMerge()) {
                gitlabProject.setApprovalsBeforeMerge(1);
            } else {
                gitlabProject.setApprovalsBeforeMerge(null);
            }
            settings.setEnablePreventAuthorMerge(request.getEnablePreventAuthorMerge());
        }
        // 保存其他设置到本地数据库（GitLab API不直接支持的字段）
        if (request.getAllowMaintainerToPush() != null) {
            settings.setAllowMaintainerToPush(request.getAllowMaintainerToPush());
        }
        if (request.getAfterDisablingPrAllowedReopened() != null) {
            if (request.getAfterDisablingPrAllowedReopened()) {
            }
            settings.setAfterDisablingPrAllowedReopened(request.getAfterDisablingPrAllowedReopened());
        }
        if (request.getAutoMergedPrSignClose() != null) {
            if (request.getAutoMergedPrSignClose()) {
            }
            settings.setAutoMergedPrSignClose(request.getAutoMergedPrSignClose());
        }
        // 保存到数据库
        if (settings.getId() == null) {
            projectSettingRepository.save(settings);
        }
        // 更新GitLab项目
        projectApi.updateProject(gitlabProject);
        return true;
    }

    /**
     * 提交记录设置
     */
    @Override
    @Transactional
    public Boolean setCommits(ProjectCommitsRequest request) throws GitLabApiException {
        // Applies commit rules through GitLab push rules, plus flags that are stored only locally.
        // The commit-message regex is sent only when it differs from the stored one, so sending
        // the same regex again makes no GitLab call. The file-size limit is sent whenever it is
        // present. The signed-commit, manager-exemption and force-push flags are only saved in the
        // settings row.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(request.getProjectId());
        ProjectApi projectApi = gitLabApi.getProjectApi();
        // 获取GitLab项目
        Project gitlabProject = projectApi.getProject(project.getGitlabProjectId());
        Long gitlabProjectId = gitlabProject.getId();
        // 获取项目设置实体
        GitlabProjectSettingEntity settings = getProjectSettingByProjectId(request.getProjectId());
        if (settings == null) {
            settings = new GitlabProjectSettingEntity();
            settings.setProjectId(request.getProjectId());
            settings.setGitlabProjectId(project.getGitlabProjectId());
            projectSettingRepository.save(settings);
        }
        // 如果提交信息校验正则有变化
        if ((request.getCommitMsgVerifyRegex() != null) &&
                (!request.getCommitMsgVerifyRegex().equals(settings.getCommitMsgVerifyRegex()))) {
            // 获取现有的PushRules
            PushRules existingRules = null;
            // A failure to read push rules is taken to mean none exist yet, so a new rule set is
            // created instead of updated.
            try {
                existingRules = projectApi.getPushRules(gitlabProjectId);
            } catch (GitLabApiException e) {
                // PushRules不存在
            }
            if (existingRules != null) {
                // 更新现有规则
                PushRules pushRules = existingRules;
                pushRules.setCommitMessageRegex(request.getCommitMsgVerifyRegex());
                PushRules updated = projectApi.updatePushRules(gitlabProjectId, pushRules);
                System.out.println("已更新提交消息格式: " + updated.getCommitMessageRegex());
            } else {
                // 创建新的规则
                PushRules pushRules = new PushRules();
                pushRules.setCommitMessageRegex(request.getCommitMsgVerifyRegex());
                // A new rule set gets these three flags explicitly set to false alongside the
                // regex.
                pushRules.setDenyDeleteTag(false); // 必需参数
                pushRules.setMemberCheck(false); // 必需参数
                pushRules.setPreventSecrets(false); // 必需参数
                PushRules created = projectApi.createPushRules(gitlabProjectId, pushRules);
                System.out.println("已创建提交消息格式: " + created.getCommitMessageRegex());
            }
            // 同时保存到本地设置
            settings.setCommitMsgVerifyRegex(request.getCommitMsgVerifyRegex());
        }
        if (request.getCommitFileLimit() != null) {
            // 获取现有的PushRules
            PushRules existingRules = null;
            // Push rules are read again rather than reused, so this update starts from whatever
            // rule set the regex step above just created or changed.
            try {
                existingRules = projectApi.getPushRules(gitlabProjectId);
            } catch (GitLabApiException e) {
                // PushRules不存在
            }
            if (existingRules != null) {
                // 更新现有规则
                PushRules pushRules = existingRules;
                pushRules.setMaxFileSize(request.getCommitFileLimit());
                PushRules updated = projectApi.updatePushRules(gitlabProjectId, pushRules);
                System.out.println("已更新文件大小限制: " + updated.getMaxFileSize() + " MB");
            } else {
                // 创建新的规则
                PushRules pushRules = new PushRules();
                pushRules.setMaxFileSize(request.getCommitFileLimit());
                pushRules.setDenyDeleteTag(false); // 必需参数
                pushRules.setMemberCheck(false); // 必需参数
                pushRules.setPreventSecrets(false); // 必需参数
                PushRules created = projectApi.createPushRules(gitlabProjectId, pushRules);
                System.out.println("已创建文件大小限制: " + created.getMaxFileSize() + " MB");
            }
            // 同时保存到本地设置
            settings.setCommitFileLimit(request.getCommitFileLimit());
        }
        if (request.getOnlyAllowSignedCommits() != null) {
            // GitLab目前没有直接对应的设置，保存到本地
            settings.setOnlyAllowSignedCommits(request.getOnlyAllowSignedCommits());
        }
        if (request.getManagerCommitNotLimit() != null) {
            // GitLab无直接对应设置，保存到本地
            settings.setManagerCommitNotLimit(request.getManagerCommitNotLimit());
        }
        if (request.getForcePushForbidden() != null) {
            // 仅保存到本地
            settings.setForcePushForbidden(request.getForcePushForbidden());
        }
        // 保存到数据库
        if (settings.getId() == null) {
            projectSettingRepository.save(settings);
        }
        // 更新GitLab项目
        projectApi.updateProject(gitlabProject);
        return true;
    }

    /**
     * lfs设置
     */
    @Override
    public boolean updateLfs(ProjectLfsUpdateRequest request) throws GitLabApiException {
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(request.getProjectId());
        // 根据请求的lfsEnabled值设置GitLab的lfsEnabled字段
        // 2表示启用，1表示不启用
        ProjectApi projectApi = gitLabApi.getProjectApi();
        // 1. 先获取项目（确保项目存在）
        Project gitlabProject = projectApi.getProject(project.getGitlabProjectId());
        // 2. 根据请求的lfsEnabled值设置GitLab的lfsEnabled字段
        Long gitlabProjectId = gitlabProject.getId();
        // Any value other than 2 disables LFS on the GitLab project; nothing is stored locally.
        if (request.getLfsEnabled() == 2) {
            gitlabProject.setLfsEnabled(true);
        } else {
            gitlabProject.setLfsEnabled(false);
        }
        // 3. 使用 ProjectApi 的 updateProject 更新项目
        projectApi.updateProject(gitlabProject);
        return true;
    }

    /**
     * 获取日志类型，下拉选择中用到
     */
    @Override
    public List<String> getLogTypes() {
        // Returns a fixed list of module labels for a selector. It is the same for every project
        // and, unlike getAvailableLogTypes, does not come from GitLab events.
        List<String> logTypes = new ArrayList<>();
        logTypes.add("成员权限");
        logTypes.add("WebHook");
        logTypes.add("Merge Requests");
        logTypes.add("保护分支");
        logTypes.add("权限");
        logTypes.add("仓库设置");
        logTypes.add("项目信息");
        logTypes.add("修改项目名和路径");
        return logTypes;
    }

    /**
     * 编辑项目某位成员权限
     */
    @Override
    public Boolean updateProjectMember(String projectId,Long userId,Integer accessLevel) {
        // Changes a member's level with the caller's token and no local permission check, leaving
        // the decision to GitLab. Any GitLab error is logged with its reason and reported as
        // false.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        ProjectApi projectApi = gitLabApi.getProjectApi();
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        try {
            projectApi.updateMember(project.getGitlabProjectId(), userId, accessLevel);
        } catch (GitLabApiException e) {
            logger.warn(e.getReason());
            return false;
        }
        return true;
    }

    /**
     * 根据邮箱查找GitLab用户
     */
    private User findUserByEmail(String email) throws GitLabApiException {
        // 获取当前用户的GitLab信息
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        // Looks up a user by email with the caller's token; GitLab errors are wrapped in a
        // RuntimeException.
        if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        try {
            UserApi userApi = gitLabApi.getUserApi();
            // 根据邮箱搜索用户
            return userApi.getUserByEmail(email);
        } catch (GitLabApiException e) {
            logger.error("根据邮箱查找用户失败，邮箱: {}", email, e);
            throw new RuntimeException("查找用户失败: " + e.getMessage(), e);
        }
    }

    /**
     * 根据用户名查找GitLab用户
     */
    private User findUserByUsername(String username) throws GitLabApiException {
        // 获取当前用户的GitLab信息
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        // Works like findUserByEmail but looks the user up by exact username.
        if (gitlabUser == null || StringUtils.isBlank(gitlabUser.getGitlabToken())) {
            throw new BusinessException("GitLab用户信息或Token不存在");
        }
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        try {
            UserApi userApi = gitLabApi.getUserApi();
            return userApi.getUser(username);
        } catch (GitLabApiException e) {
            logger.error("根据用户名查找用户失败，用户名: {}", username, e);
            throw new RuntimeException("查找用户失败: " + e.getMessage(), e);
        }
    }

    /**
     * 验证访问级别
     */
    private AccessLevel validateAccessLevel(Integer accessLevel) {
        // Accepts only values from 10 to 50 inclusive before converting them; null and
        // out-of-range values give a BusinessException. An IllegalArgumentException from
        // AccessLevel.forValue becomes a RuntimeException. addProjectMember and
        // createInvitationLink go through this check, while acceptInvitation converts stored
        // levels without it.
        if (accessLevel == null) {
            throw new BusinessException("访问级别不能为空");
        }
        // GitLab访问级别：10(Guest), 20(Reporter), 30(Developer), 40(Maintainer), 50(Owner)
        if (accessLevel < 10 || accessLevel > 50) {
            throw new BusinessException("无效的访问级别。有效值：10(访客), 20(报告者), 30(开发者), 40(维护者), 50(所有者)");
        }
        try {
            return AccessLevel.forValue(accessLevel);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("无效的访问级别: " + accessLevel, e);
        }
    }

    /**
     * 获取权限名称
     */
    private String getAccessLevelName(int accessLevel) {
        // Any value without a label, for example 25, is shown as unknown with the number in
        // parentheses.
        switch (accessLevel) {
            case 10: return "访客 (Guest)";
            case 20: return "使用者 (Reporter)";
            case 30: return "开发者 (Developer)";
            case 40: return "维护者 (Maintainer)";
            case 50: return "所有者 (Owner)";
            default: return "未知 (" + accessLevel + ")";
        }
    }

    /**
     * 构建用户信息
     */
    private Map<String, Object> buildUserInfo(User user) {
        // Turns a GitLab user into the map form returned by the add-member methods.
        Map<String, Object> info = new HashMap<>();
        info.put("id", user.getId());
        info.put("username", user.getUsername());
        info.put("name", user.getName());
        info.put("email", user.getEmail());
        info.put("avatarUrl", user.getAvatarUrl());
        info.put("state", user.getState());
        info.put("createdAt", user.getCreatedAt());
        info.put("lastActivityOn", user.getLastActivityOn());
        return info;
    }

    /**
     * 构建成员信息
     */
    private Map<String, Object> buildMemberInfo(Member member) {
        // Turns a membership into the map form used by addProjectMember and acceptInvitation,
        // giving the level both as a number and as a label. getProjectMembers builds its own
        // fuller version inline.
        Map<String, Object> info = new HashMap<>();
        info.put("id", member.getId());
        info.put("username", member.getUsername());
        info.put("name", member.getName());
        info.put("avatarUrl", member.getAvatarUrl());
        info.put("accessLevel", member.getAccessLevel().value);
        info.put("accessLevelName", getAccessLevelName(member.getAccessLevel().value));
        info.put("expiresAt", member.getExpiresAt());
        info.put("createdAt", member.getCreatedAt());
        return info;
    }

    /**
     * 生成唯一的邀请码
     */
    private String generateInvitationCode() {
        // 生成8位随机字符串
        String uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        // 添加时间戳确保全局唯一性
        String timestamp = String.valueOf(System.currentTimeMillis()).substring(9);
        // 追加随机数后组合生成最终邀请码
        String random = String.valueOf(new java.security.SecureRandom().nextInt(1000));
        // The code joins 8 hex characters of a random UUID, the millisecond clock from its tenth
        // digit onward (four digits for a 13-digit value), and a random number from 0 to 999
        // without padding, then upper-cases the result. Example: 3f2a9c1b, 2345 and 87 give
        // 3F2A9C1B234587, so lengths vary from 13 to 15.
        return (uuid + timestamp + random).toUpperCase();
    }

    /**
     * 生成邀请链接初版
     */
    private String generateInvitationLink(String invitationCode) {
        // Fills invitationLink in getUserInvitations by joining baseUrl, the invitation path
        // segment and the code.
        return baseUrl + "/invitation/" + invitationCode;
    }

    /**
     * 验证邀请人权限
     */
    private void validateInviterPermission(GitlabUserEntity inviter, Long gitlabProjectId) throws GitLabApiException {
        // Checks with the inviter's own token against all members, inherited ones included, so a
        // parent-group maintainer may create links. A missing member or a level below 40 fails. A
        // 404 is reported as not being a member, and other GitLab errors propagate.
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(inviter.getGitlabToken());
        ProjectApi projectApi = gitLabApi.getProjectApi();
        try {
            Member member = null;
            List<Member> members = projectApi.getAllMembers(gitlabProjectId);
            for (Member m : members) {
                if (m.getId().equals(inviter.getGitlabUserId())){
                    member = m;
                    break;
                }
            }
            // 检查是否具有MAINTAINER以上权限
            if (member == null || member.getAccessLevel().value < AccessLevel.MAINTAINER.value) {
                throw new BusinessException("需要维护者以上权限才能创建邀请链接");
            }
        } catch (GitLabApiException e) {
            if (e.getHttpStatus() == 404) {
                throw new BusinessException("您不是该项目成员");
            }
            throw e;
        }
    }

    /**
     * 获取状态名称
     */
    private String getStatusName(int status) {
        switch (status) {
            case 0: return "未使用";
            case 1: return "已使用";
            case 2: return "已过期";
            case 3: return "已撤销";
            default: return "未知";
        }

    }

    /**
     * 获取状态消息
     */
    private String getStatusMessage(int status) {
        // Used by validateInvitation for a non-zero status; 0 and unknown codes get the generic
        // invalid message.
        switch (status) {
            case 1: return "邀请链接已被使用";
            case 2: return "邀请链接已过期";
            case 3: return "邀请链接已被撤销";
            default: return "邀请链接无效";
        }
    }

    /**
     * 记录邀请访问日志
     */
    private void logInvitationAccess(String invitationId, HttpServletRequest request, boolean isUsed) {
        // Writes access details, including the client IP and User-Agent, only to the application
        // log. Logging failures are swallowed so they cannot break validation.
        try {
            logger.info("邀请链接访问，ID: {}，IP: {}，UserAgent: {}，是否使用: {}",
                    invitationId, request.getRemoteAddr(), request.getHeader("User-Agent"), isUsed);
        } catch (Exception e) {
            logger.error("记录邀请访问日志失败", e);
        }
    }

    /**
     * 记录邀请使用记录
     */
    private void recordInvitationUsage(String invitationId, GitlabUserEntity gitlabUser, HttpServletRequest request) {
        // systemUserId is the local id of the GitLab user entity, not the GitLab numeric user id,
        // and usedAt is the server time of acceptance.
        ProjectInvitationUsageEntity usage = new ProjectInvitationUsageEntity();
        usage.setInvitationId(invitationId);
        usage.setSystemUserId(gitlabUser.getId());
        usage.setUsedAt(new Date());
        projectInvitationUsageRepository.save(usage);
    }

    /**
     * 清理过期的邀请链接
     */
    @Override
    @Transactional
    public void cleanupExpiredInvitations() {
        // Expires links in bulk through batchExpire with the current time and logs how many rows
        // it changed. Errors are only logged, so callers never see a failure.
        try {
            Integer count = projectInvitationRepository.batchExpire(new Date());
            logger.info("清理了 {} 个过期的邀请链接", count);
        } catch (Exception e) {
            logger.error("清理过期邀请链接失败", e);
        }
    }

    /**
     * 从GitLab获取审计日志（使用Events API）
     */
    private List<Event> getGitLabEvents(GitLabApi gitLabApi, ProjectLogsRequest request) throws GitLabApiException {
        // 获取项目ID
        GitlabProjectEntity project = gitlabProjectRepository.findOne(request.getProjectId());
        // 解析时间范围
        Date after = parseDate(request.getStartTime());
        Date before = parseDate(request.getEndTime());
        // 如果没有时间范围，默认最近30天
        if (after == null && before == null) {
            // With neither bound given, the query covers the last 30 days with no upper bound.
            // With only one bound, the other stays null and GitLab applies just that one. A string
            // that cannot be parsed also counts as missing.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -30);
            after = cal.getTime();
            before = null;// 不设置结束时间
        }
        // 使用EventsApi获取事件
        EventsApi eventsApi = gitLabApi.getEventsApi();
        // 配置查询参数
        return eventsApi.getProjectEvents(
                project.getGitlabProjectId(),
                null, // action filter
                null, // target filter
                before,
                after,
                Constants.SortOrder.DESC
        );
    }

    /**
     * 转换为AuditLogResponse
     */
    private List<AuditLogResponse> convertToAuditLogs(List<Event> events, ProjectLogsRequest request) {
        // Converts each event to one entry, keeping GitLab's order.
        return events.stream()
                .map(event -> convertEventToAuditLog(event, request))
                .collect(Collectors.toList());
    }

    /**
     * 将Event转换为AuditLogResponse
     */
    private AuditLogResponse convertEventToAuditLog(Event event, ProjectLogsRequest request) {
        // Builds one audit entry per event. result is set to SUCCESS for every event, and the
        // target id repeats the target title through extractTargetId.
        AuditLogResponse log = new AuditLogResponse();
        // 基本信息
        log.setId(event.getId());
        log.setProjectId(event.getProjectId());
        log.setActionType(event.getActionName());
        log.setActionDescription(buildActionDescription(event));
        log.setCreatedAt(event.getCreatedAt());
        // 操作者信息
        if (event.getAuthor() != null) {
            log.setOperatorId(String.valueOf(event.getAuthor().getId()));
            log.setOperatorName(event.getAuthor().getName());
            log.setOperatorEmail(event.getAuthor().getEmail());
        }
        // 目标信息
        String targetType = inferTargetType(event);
        log.setTargetType(targetType);
        log.setTargetName(event.getTargetTitle());
        log.setTargetId(extractTargetId(event));
        // 详情信息
        log.setDetails(buildDetails(event));
        log.setResult("SUCCESS");
        log.setRemark(buildRemark(event));
        return log;
    }

    /**
     * 应用过滤条件
     */
    private List<AuditLogResponse> applyFilters(List<AuditLogResponse> logs, ProjectLogsRequest request) {
        // The three filters are joined with AND, and each lets everything through when its request
        // value is blank.
        return logs.stream()
                .filter(log -> filterBySearch(log, request.getSearch()))
                .filter(log -> filterByLogType(log, request.getLogType()))
                .filter(log -> filterByOperator(log, request.getOperatorId()))
                .collect(Collectors.toList());
    }

    private boolean filterBySearch(AuditLogResponse log, String search) {
        if (!org.springframework.util.StringUtils.hasText(search)) {
            return true;
        }
        // Matches as a case-insensitive substring against the description, operator name, target
        // name or details JSON. For example the search "fix" matches a target title "Fix login".
        String searchLower = search.toLowerCase();
        return (log.getActionDescription() != null && log.getActionDescription().toLowerCase().contains(searchLower))
                || (log.getOperatorName() != null && log.getOperatorName().toLowerCase().contains(searchLower))
                || (log.getTargetName() != null && log.getTargetName().toLowerCase().contains(searchLower))
                || (log.getDetails() != null && log.getDetails().toLowerCase().contains(searchLower));
    }

    private boolean filterByLogType(AuditLogResponse log, String logType) {
        if (!org.springframework.util.StringUtils.hasText(logType)) {
            return true;
        }
        // A log type matches either the GitLab action name or the inferred target type, ignoring
        // case, so both "opened" and "MERGE_REQUEST" work as filters.
        return logType.equalsIgnoreCase(log.getActionType()) ||
                logType.equalsIgnoreCase(log.getTargetType());
    }

    private boolean filterByOperator(AuditLogResponse log, String operatorId) {
        if (!org.springframework.util.StringUtils.hasText(operatorId)) {
            return true;
        }
        // Operator ids are compared as exact strings of the GitLab author id, such as "42". Events
        // without an author never match a given operator.
        return operatorId.equals(log.getOperatorId());
    }

    /**
     * 获取排序比较器
     */
    private Comparator<AuditLogResponse> getComparator(ProjectLogsRequest request) {
        // Sorts ascending by creation time with null times last. "desc" in any letter case
        // reverses this, which also moves null times to the front; any other or missing direction
        // stays ascending.
        Comparator<AuditLogResponse> comparator = Comparator.comparing(
                AuditLogResponse::getCreatedAt, Comparator.nullsLast(Date::compareTo));
        if ("desc".equalsIgnoreCase(request.getSortDirection())) {
            comparator = comparator.reversed();
        }
        return comparator;
    }

    /**
     * 应用分页
     */
    private List<AuditLogResponse> applyPagination(List<AuditLogResponse> logs, ProjectLogsRequest request) {
        // page is 1-based. Example: with 25 entries and perPage 10, page 3 spans indices 20 to 25
        // and yields 5 entries, while page 4 starts at 30 and yields an empty list. The returned
        // subList is a view of the filtered list.
        int start = (request.getPage() - 1) * request.getPerPage();
        int end = Math.min(start + request.getPerPage(), logs.size());

        if (start >= logs.size()) {
            return Collections.emptyList();
        }

        return logs.subList(start, end);
    }

    /**
     * 获取项目特定成员的日志
     */
    public List<AuditLogResponse> getMemberLogs(Long projectId, String memberId, GitLabApi gitLabApi) throws GitLabApiException {
        // 获取成员信息
        EventsApi eventsApi = gitLabApi.getEventsApi();
        // Collects one user's events from the last 30 days across all projects, then keeps those
        // whose project id equals the given GitLab project id. memberId is passed as a string,
        // which gitlab4j's getUser treats as a username, and an unknown user gives an empty list.
        User member = gitLabApi.getUserApi().getUser(memberId);
        if (member == null) {
            return Collections.emptyList();
        }
        // 获取该用户的所有事件
        List<Event> events = eventsApi.getUserEvents(
                memberId,
                null,
                null,
                null,
                getDateDaysAgo(30), // 最近30天
                Constants.SortOrder.DESC
        );
        // 过滤属于该项目的事件
        List<Event> projectEvents = events.stream()
                .filter(event -> projectId.equals(event.getProjectId()))
                .collect(Collectors.toList());
        return projectEvents.stream()
                .map(event -> convertEventToAuditLog(event, new ProjectLogsRequest()))
                .collect(Collectors.toList());
    }

    /**
     * 获取日志统计信息（简化版）
     */
    public Map<String, Object> getLogStatistics(Long projectId, GitLabApi gitLabApi) throws GitLabApiException {
        // 获取最近30天的事件
        Date after = getDateDaysAgo(30);
        // Counts the last 30 days of project events several ways: by action type, by operator
        // (unnamed authors counted as 未知), by day for the last 7 days, and as the top five
        // operators and top five action types. Among equal counts, the order comes from hash-map
        // iteration.
        List<Event> events = gitLabApi.getEventsApi().getProjectEvents(
                projectId,
                null,
                null,
                new Date(), // 当前时间
                after,
                Constants.SortOrder.DESC
        );
        // 转换为日志对象
        List<AuditLogResponse> logs = convertToAuditLogs(events, new ProjectLogsRequest());

        Map<String, Object> statistics = new HashMap<>();

        // 基本分布统计
        Map<String, Long> typeStats = logs.stream()
                .collect(Collectors.groupingBy(
                        AuditLogResponse::getActionType,
                        Collectors.counting()
                ));
        statistics.put("byType", typeStats);

        Map<String, Long> operatorStats = logs.stream()
                .collect(Collectors.groupingBy(
                        log -> log.getOperatorName() != null ? log.getOperatorName() : "未知",
                        Collectors.counting()
                ));
        statistics.put("byOperator", operatorStats);

        // 时间趋势（按天统计）
        Map<String, Long> dailyStats = logs.stream()
                .filter(log -> log.getCreatedAt() != null)
                .filter(log -> log.getCreatedAt().after(getDateDaysAgo(7))) // 最近7天
                .collect(Collectors.groupingBy(
                        log -> {
                            // Day keys use the server's default time zone with zero-padded month
                            // and day. Calendar months start at 0, hence the +1; an event on the
                            // 5th of March gives a key ending in -03-05.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(log.getCreatedAt());
                            return String.format("%d-%02d-%02d",
                                    cal.get(Calendar.YEAR),
                                    cal.get(Calendar.MONTH) + 1,
                                    cal.get(Calendar.DAY_OF_MONTH));
                        },
                        Collectors.counting()
                ));
        statistics.put("dailyStats", dailyStats);

        // 活跃用户排行（前5名）
        List<Map<String, Object>> activeUsers = logs.stream()
                .filter(log -> log.getOperatorName() != null)
                .collect(Collectors.groupingBy(
                        AuditLogResponse::getOperatorName,
                        Collectors.counting()
                ))
                .entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(5)
                .map(entry -> {
                    Map<String, Object> userStat = new HashMap<>();
                    userStat.put("name", entry.getKey());
                    userStat.put("count", entry.getValue());
                    return userStat;
                })
                .collect(Collectors.toList());
        statistics.put("activeUsers", activeUsers);

        // 热门操作类型（前5名）
        List<Map<String, Object>> popularActions = typeStats.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(5)
                .map(entry -> {
                    Map<String, Object> actionStat = new HashMap<>();
                    actionStat.put("type", entry.getKey());
                    actionStat.put("count", entry.getValue());
                    return actionStat;
                })
                .collect(Collectors.toList());
        statistics.put("popularActions", popularActions);

        // 总计信息
        statistics.put("totalLogs", logs.size());
        statistics.put("period", "最近30天");

        return statistics;
    }

    /**
     * 获取可用的日志类型（从GitLab Event Actions获取）
     */
    public List<String> getAvailableLogTypes(Long projectId, GitLabApi gitLabApi) throws GitLabApiException {
        // 获取最近30天的事件，提取可用的ActionName
        Date after = getDateDaysAgo(30);

        // Gives the same result as the String overload, but the caller supplies the GitLab project
        // id and the client, so there is no local lookup or token handling here.
        List<Event> events = gitLabApi.getEventsApi().getProjectEvents(
                projectId,
                null,
                null,
                new Date(),
                after,
                Constants.SortOrder.DESC
        );
        return events.stream()
                .map(Event::getActionName)
                .filter(org.springframework.util.StringUtils::hasText)
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * 获取项目成员列表（用于过滤）
     */
    public List<Map<String, Object>> getProjectMembersForFilter(Long projectId, GitLabApi gitLabApi) throws GitLabApiException {
        // getMembers returns direct members only, unlike the getAllMembers calls elsewhere. Ids
        // are returned as strings, the same form filterByOperator compares against.
        List<Member> members = gitLabApi.getProjectApi().getMembers(projectId);

        return members.stream()
                .map(member -> {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", String.valueOf(member.getId()));
                    map.put("name", member.getName());
                    map.put("username", member.getUsername());
                    map.put("email", member.getEmail());
                    return map;
                })
                .collect(Collectors.toList());
    }

    /**
     * 构建操作描述 - 简化版本
     */
    private String buildActionDescription(Event event) {
        // The format is action, target enum name, a colon, then the title. Example: action
        // "opened", target MERGE_REQUEST and title "Fix login" give "opened MERGE_REQUEST: Fix
        // login", and a missing title leaves the part after the colon empty. Without an action or
        // a target type the result is 未知操作.
        String action = event.getActionName();
        Constants.TargetType target = event.getTargetType();
        String targetName = event.getTargetTitle();
        // 简化描述格式
        if (action != null && target != null) {
            return String.format("%s %s: %s",
                    action,
                    target.name(),
                    targetName != null ? targetName : "");
        }

        return "未知操作";
    }

    /**
     * 从Target中提取ID
     */
    private String extractTargetId(Event event) {
        // 以目标标题作为目标标识
        return event.getTargetTitle();
    }

    /**
     * 构建详情JSON
     */
    private String buildDetails(Event event) {
        // Serializes the chosen event fields with a new Jackson ObjectMapper on each call, so
        // dates come out in Jackson's default numeric timestamp form. If serialization fails,
        // Map.toString is used, so the field is not always valid JSON.
        Map<String, Object> details = new HashMap<>();
        details.put("action", event.getActionName());
        details.put("target_type", event.getTargetType());
        details.put("target_title", event.getTargetTitle());
        details.put("author_id", event.getAuthor() != null ? event.getAuthor().getId() : null);
        details.put("author_name", event.getAuthor() != null ? event.getAuthor().getName() : null);
        details.put("created_at", event.getCreatedAt());
        // 转换为JSON字符串
        try {
            return new ObjectMapper().writeValueAsString(details);
        } catch (Exception e) {
            return details.toString();
        }
    }

    /**
     * 构建备注信息
     */
    private String buildRemark(Event event) {
        // Classifies by action name alone, ignoring case: deleted or destroyed is marked high
        // risk, created and updated get their own labels, and anything else, such as "pushed to",
        // gets the general label.
        String action = event.getActionName();
        String targetType = String.valueOf(event.getTargetType());
        // 根据操作类型添加备注
        if ("deleted".equalsIgnoreCase(action) || "destroyed".equalsIgnoreCase(action)) {
            return "高危操作";
        } else if ("created".equalsIgnoreCase(action)) {
            return "新增操作";
        } else if ("updated".equalsIgnoreCase(action)) {
            return "修改操作";
        }
        return "常规操作";
    }

    /**
     * 解析日期字符串
     */
    private Date parseDate(String dateStr) {
        // Blank input and text not matching DATE_FORMAT both give null; a parse failure is logged
        // as a warning, not thrown.
        if (!org.springframework.util.StringUtils.hasText(dateStr)) {
            return null;
        }
        try {
            return DATE_FORMAT.parse(dateStr);
        } catch (ParseException e) {
            logger.warn("日期格式解析失败: {}", dateStr, e);
            return null;
        }
    }

    /**
     * 获取指定天数之前的日期
     */
    private Date getDateDaysAgo(int days) {
        // Steps back whole days from now in the default time zone, keeping the time of day.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -days);
        return cal.getTime();
    }

    /**
     * 推断目标类型
     */
    public String inferTargetType(Event event) {
        // 1. 首先尝试从getTargetType获取（如果存在且有效）
        if (event.getTargetType() != null &&
                org.springframework.util.StringUtils.hasText(event.getTargetType().name())) {
            // An enum constant's name is never empty, so any event with a target type returns that
            // name, such as MERGE_REQUEST. Inference from the action name runs only when the
            // target type is null.
            return event.getTargetType().name();
        }
        // 2. 从actionName推断
        String actionName = event.getActionName();
        if (org.springframework.util.StringUtils.hasText(actionName)) {
            return inferFromActionName(actionName);
        }
        // 3. 默认值
        return "unknown";
    }

    /**
     * 从操作名称推断目标类型
     */
    private String inferFromActionName(String actionName) {
        // Keywords are checked in a fixed order and the first hit wins, so the order settles
        // overlaps. "pushed to branch" contains push and returns repository before the branch rule
        // is reached, and "webhook" is caught only by the hook check near the end. Names without
        // any keyword give unknown.
        String lowerAction = actionName.toLowerCase();
        // 代码仓库相关
        if (lowerAction.contains("push") || lowerAction.contains("commit")) {
            return "repository";
        }
        // Merge Request 相关
        if (lowerAction.contains("merge")) {
            return "merge_request";
        }
        // Issue 相关
        if (lowerAction.contains("issue")) {
            return "issue";
        }
        // Pipeline 相关
        if (lowerAction.contains("pipeline") || lowerAction.contains("job")) {
            return "pipeline";
        }
        // 成员相关
        if (lowerAction.contains("member") || lowerAction.contains("user")) {
            return "member";
        }
        // 分支相关
        if (lowerAction.contains("branch") || lowerAction.contains("protected")) {
            return "branch";
        }
        // 标签相关
        if (lowerAction.contains("tag")) {
            return "tag";
        }
        // Wiki相关
        if (lowerAction.contains("wiki")) {
            return "wiki";
        }
        // 代码片段相关
        if (lowerAction.contains("snippet")) {
            return "snippet";
        }
        // 部署相关
        if (lowerAction.contains("deploy")) {
            return "deployment";
        }
        // 发布相关
        if (lowerAction.contains("release")) {
            return "release";
        }
        // 里程碑相关
        if (lowerAction.contains("milestone")) {
            return "milestone";
        }
        // 评论/讨论相关
        if (lowerAction.contains("note") || lowerAction.contains("comment")) {
            return "note";
        }
        // 项目相关
        if (lowerAction.contains("project")) {
            return "project";
        }
        // 群组相关
        if (lowerAction.contains("group")) {
            return "group";
        }
        // 密钥相关
        if (lowerAction.contains("key") || lowerAction.contains("ssh")) {
            return "key";
        }
        // Webhook相关
        if (lowerAction.contains("hook") || lowerAction.contains("webhook")) {
            return "webhook";
        }
        return "unknown";
    }

    /**
     * 检查路径是否可用
     */
    private boolean isPathAvailable(GitLabApi gitLabApi, String namespace, String newPath) throws GitLabApiException {
        // Tries to load the project at namespace/newPath. A 404 or a null answer means the path is
        // free, an existing project means it is taken, and other GitLab errors propagate.
        try {
            // 尝试获取该命名空间下是否存在相同路径的项目
            String fullPath = namespace + "/" + newPath;
            Project existingProject = gitLabApi.getProjectApi().getProject(fullPath);
            if (existingProject == null) {
                return true;
            }
            // 如果项目已存在，路径不可用
            logger.warn("路径已被占用: {}", fullPath);
            return false;
        } catch (GitLabApiException e) {
            // 项目不存在（404），路径可用
            if (e.getHttpStatus() == 404) {
                return true;
            }
            // 其他错误抛出异常
            throw e;
        }
    }

    /**
     * 构建带认证的URL
     */
    private String buildAuthenticatedUrl(ProjectMirroringRepositoriesRequest request) {
        if ("NONE".equals(request.getAuthType())) {
            return request.getTargetUrl();
        }
        String url = request.getTargetUrl();
        if ("HTTPS_TOKEN".equals(request.getAuthType())) {
            if (url.startsWith("https://")) {
                url = url.replace("https://", String.format("https://%s@", request.getToken()));
            }
        } else if ("HTTPS_BASIC".equals(request.getAuthType())) {
            if (url.startsWith("https://")) {
                url = url.replace("https://", String.format("https://%s:%s@", request.getUsername(), request.getPassword()));
            }
        }
        return url;
    }

    /**
     * 构建查询条件
     */
    private Specification<AuditLog> buildQueryWrapper(ProjectAuditLogsRequest request) {
        // Always limits results to the project and to non-deleted rows. It then adds optional
        // filters for module, operator, a substring search over operator name or description, and
        // a createTime range. Start and end are compared as the strings supplied, so their format
        // must suit the createTime column.
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("projectId"), request.getProjectId()));
            predicates.add(cb.equal(root.get("delFlag"), CommonEnum.NORMAL.getCode()));

            if (StringUtils.isNotBlank(request.getModule())) {
                predicates.add(cb.equal(root.get("module"), request.getModule()));
            }
            if (StringUtils.isNotBlank(request.getOperatorId())) {
                predicates.add(cb.equal(root.get("operatorId"), request.getOperatorId()));
            }
            if (StringUtils.isNotBlank(request.getSearch())) {
                predicates.add(cb.or(
                        cb.like(root.get("operatorName"), "%" + request.getSearch() + "%"),
                        cb.like(root.get("description"), "%" + request.getSearch() + "%")
                ));
            }
            if (StringUtils.isNotBlank(request.getStartTime())) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("createTime"), request.getStartTime()));
            }
            if (StringUtils.isNotBlank(request.getEndTime())) {
                predicates.add(cb.lessThanOrEqualTo(root.get("createTime"), request.getEndTime()));
            }

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    @Override
    @Transactional
    public void shareProject(String projectId, Map<String, Integer> members) throws GitLabApiException {
        // Records share requests without touching GitLab membership. For each identifier, an
        // existing pending request gets its access level updated; otherwise a new pending request
        // is created with the project owner's name. All rows are saved in one batch. An empty map
        // or an unknown project does nothing.
        if (MapUtils.isEmpty(members)) {
            return;
        }
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        if (project == null) {
            return;
        }
        ProjectApi projectApi = gitlabApiService.getGitLabApi().getProjectApi();
        Project gitlabProject = projectApi.getProject(project.getGitlabProjectId());
        // When GitLab reports no owner, the owner on new share rows is stored as null.
        String ownerName = gitlabProject.getOwner() != null ? gitlabProject.getOwner().getName() : null;
        List<GitLibraryShareEntity> entities = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : members.entrySet()) {
            GitLibraryShareEntity existEntity = gitlabProjectShareEntityRepository.
                    findTopByProjectIdAndIdentifierAndStatusAndDelFlag(
                            projectId, entry.getKey(),
                            CommonEnum.APPLY_PENDING.getCode(),
                            CommonEnum.NORMAL.getCode());
            if (existEntity != null){
                existEntity.setAccessLevel(entry.getValue());
                entities.add(existEntity);
                continue;
            }
            GitLibraryShareEntity gitLibraryShareEntity = new GitLibraryShareEntity();
            gitLibraryShareEntity.setProjectId(projectId);
            gitLibraryShareEntity.setOwner(ownerName);
            gitLibraryShareEntity.setIdentifier(entry.getKey());
            gitLibraryShareEntity.setAccessLevel(entry.getValue());
            gitLibraryShareEntity.setStatus(CommonEnum.APPLY_PENDING.getCode());
            entities.add(gitLibraryShareEntity);
        }
        gitlabProjectShareEntityRepository.save(entities);
    }

    @Override
    public List<GitLibraryShareEntityVo> listProjectShare(String projectId, Integer status) {
        List<GitLibraryShareEntity> entities;
        // A null status lists every non-deleted share request for the project; otherwise only
        // requests with that status are listed. Properties are copied by name into the view
        // objects.
        if (null == status){
            entities = gitlabProjectShareEntityRepository.findByProjectIdAndDelFlag(projectId, CommonEnum.NORMAL.getCode());
        } else {
            entities = gitlabProjectShareEntityRepository.findByProjectIdAndStatusAndDelFlag(projectId, status, CommonEnum.NORMAL.getCode());
        }
        if (CollectionUtils.isEmpty(entities)){
            return new ArrayList<>(0);
        }
        return entities.stream().map(entity ->{
            GitLibraryShareEntityVo vo = new GitLibraryShareEntityVo();
            BeanUtils.copyProperties(entity,vo);
            return vo;
        }).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public  List<String> doShareProject(String projectId, Map<String, Integer> members) {
        // Settles pending share requests: each entry's value becomes the request's new status.
        // Identifiers without a pending request are skipped. Returns null for an empty map;
        // otherwise it returns the collected error messages, an empty list when all succeeded.
        if (MapUtils.isEmpty(members)) {
            return null;
        }
        List<String> message =new ArrayList<>();
        for (Map.Entry<String, Integer> entry : members.entrySet()) {
            GitLibraryShareEntity entity = gitlabProjectShareEntityRepository.findTopByProjectIdAndIdentifierAndStatusAndDelFlag(projectId, entry.getKey(),CommonEnum.APPLY_PENDING.getCode(),CommonEnum.NORMAL.getCode());
            if (entity == null) {
                continue;
            }
            entity.setStatus(entry.getValue());
            if(CommonEnum.APPLY_ACCEPT.getCode().equals(entry.getValue())) {
                // For the accept code, addProjectMember adds the identifier with the stored access
                // level, using the caller's token. If it throws, the status goes back to pending
                // and the message is collected, so the request can be accepted again later.
                try {
                    addProjectMember(projectId, entry.getKey(), entity.getAccessLevel());
                }catch (Exception e){
                    message.add(e.getMessage());
                    entity.setStatus(CommonEnum.APPLY_PENDING.getCode());
                    logger.error("doShareProject error, projectId: {}, identifier: {}, accessLevel: {}----{}",
                            projectId, entry.getKey(), entity.getAccessLevel(),e.getMessage());
                }

            }
        }
        return message;
    }
}
