/*
 * Declares the project-administration operations for GitLab-hosted projects: basic details,
 * members and invitation links, development settings, webhooks, logs, remote mirrors, protected
 * branches and tags, merge rules, LFS and sharing. Many methods expose gitlab4j model types
 * directly and declare the checked GitLabApiException, so GitLab failures reach those callers
 * unwrapped. Methods without that clause must report failure through return values or unchecked
 * exceptions. Invitation methods take the HttpServletRequest, whereas cleanupExpiredInvitations is
 * driven by Scheduler outside any request.
 */
package com.lannetra.server.service;

import com.lannetra.server.entity.AuditLog;
import com.lannetra.server.entity.GitlabProjectSettingEntity;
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
import com.lannetra.server.vo.GitLibraryShareEntityVo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.ProjectHook;
import org.gitlab4j.api.models.ProtectedBranch;
import org.gitlab4j.api.models.ProtectedTag;
import org.gitlab4j.api.models.RemoteMirror;
import org.gitlab4j.api.models.User;

/**
 * Scheduler autowires this interface by type, so a single implementing bean is expected in the
 * Spring context.
 */
public interface ProjectSetService {
    /**
     * Declares no GitLabApiException, so an implementation cannot let that checked exception
     * escape and has to translate or absorb it.
     */
    GetGitlabProjectBasicByIdResponse getBasic(String projectId);

    boolean updateProjectBasic(String projectId,String name,String description) throws GitLabApiException;

    /**
     * The setting to change is chosen by the free-form key string, so valid keys are not checked
     * at compile time; num is a boxed Integer and may be passed as null.
     */
    boolean updateProjectItem(String projectId,String key,Integer num) throws GitLabApiException;

    /**
     * 搜索GitLab用户
     */
    List<User> searchGitLabUsers(String search, String projectId, int page, int pageSize);

    // 项目成员管理相关方法
    Map<String, Object> addProjectMember(String projectId, String userName, Integer userType);

    /**
     * Same parameters and map-shaped result as addProjectMember; callers of both read results by
     * key names agreed with the implementation, not by a typed contract.
     */
    Map<String, Object> addProjectMemberAnyway(String projectId, String userName, Integer userType);

    /**
     * comprehensive is a boxed Boolean, so null is a possible third value that implementations
     * have to handle.
     */
    List<Map<String, Object>> getProjectMembers(String projectId, Boolean comprehensive);

    boolean removeProjectMember(String projectId, Long userId);

    /**
     * Shares the exact signature of removeProjectMember; the two are distinguished only by name.
     */
    boolean updateRemoveProjectMember(String projectId, Long userId);

    User getUserById(Long userId);

    // 邀请链接相关方法
    Map<String, Object> createInvitationLink(String projectId, Integer accessLevel, Integer maxUses,
                                           Date expiresAt, String createUser) throws GitLabApiException;

    /**
     * Takes the whole update request object plus the servlet request, and reports the result as a
     * nullable Boolean.
     */
    Boolean updateInvitationLink(ProjectInvitationUpdateRequest projectInvitationUpdateRequest, HttpServletRequest httpRequest);

    /**
     * This and acceptInvitation are keyed by the invite code string, while getInvitationUsage and
     * revokeInvitation take the invitation id instead.
     */
    Map<String, Object> validateInvitation(String inviteCode, HttpServletRequest httpRequest);

    Map<String, Object> acceptInvitation(String inviteCode, HttpServletRequest httpRequest);

    /**
     * statusFilter is a boxed Integer and may be null.
     */
    List<Map<String, Object>> getUserInvitations(String projectId, Integer statusFilter);

    List<Map<String, Object>> getInvitationUsage(String invitationId);

    boolean revokeInvitation(String invitationId);

    // ==================== 项目开发设置相关方法 ====================

    /**
     * 获取或创建项目设置记录
     */
    GitlabProjectSettingEntity getOrCreateSettings(String projectId) throws GitLabApiException;

    /**
     * 更新项目设置
     */
    boolean updateProjectSettings(ProjectRepoUpdateRequest projectRepoUpdateRequest) throws GitLabApiException;

    /**
     * 同步GitLab设置到本地记录
     */
    GitlabProjectSettingEntity syncFromGitLab(String projectId);

    /**
     * 验证分支名称是否符合规则
     */
    boolean validateBranchName(String projectId, String branchName);

    /**
     * 验证标签名称是否符合规则
     */
    boolean validateTagName(String projectId, String tagName);

    /**
     * 检查开发者是否可以创建分支
     */
    boolean canDeveloperCreateBranch(String projectId);

    /**
     * 检查开发者是否可以创建标签
     */
    boolean canDeveloperCreateTag(String projectId);

    /**
     * 获取详细的项目设置信息
     */
    Map<String, Object> getProjectSettings(String projectId) throws GitLabApiException;

    //获取项目归属设置信息
    GitlabProjectSettingEntity getProjectSettingByProjectId(String projectId);

    /**
     * 获取项目的所有Webhook列表
     */
    List<ProjectHook> getWebhooks(String projectId) throws GitLabApiException;

    /**
     * 创建Webhook
     */
    Boolean createWebhook(ProjectWebhookCreateRequest projectWebhookCreateRequest);

    /**
     * Unlike createWebhook and removeWebhook, this declares GitLabApiException, so callers of the
     * three must handle errors differently.
     */
    Boolean updateWebhook(ProjectWebhookUpdateRequest projectWebhookUpdateRequest) throws GitLabApiException;

    /**
     * 删除Webhook
     */
    Boolean removeWebhook(String projectId, Long hookId);

    /**
     * 获取项目操作日志
     */
    PaginatedResponse<AuditLogResponse> getLogs(ProjectLogsRequest projectLogsRequest) throws GitLabApiException;

    /**
     * 获取可用的日志类型列表
     */
    List<String> getAvailableLogTypes(String projectId) throws GitLabApiException;

    /**
     * 修改项目的模块设置
     */
    boolean updateProjectModule(String projectId, Boolean enabled,Boolean moduleFlag);

    /**
     * 删除项目
     */
    Boolean removeProject(String projectId);

    /**
     * 修改项目路径
     */
    Map<String, Object> updateProjectPath(String projectId, String path) throws GitLabApiException;

    /**
     * 归档/取消归档项目
     */
    boolean updateProjectArchive(String projectId, Boolean archive) throws GitLabApiException;

    /**
     * 设置项目镜像
     */
    RemoteMirror mirroringRepositories(ProjectMirroringRepositoriesRequest projectMirroringRepositoriesRequest);

    /**
     * 获取项目远程镜像列表
     */
    List<RemoteMirror> getRemoteMirrors(String projectId) throws GitLabApiException;

    /**
     * 手动同步远程镜像
     */
    boolean triggerRemoteMirrorSync(String projectId, Long mirrorId) throws GitLabApiException;

    /**
     * 删除远程镜像
     */
    boolean deleteRemoteMirror(String projectId, Long mirrorId) throws GitLabApiException;

    //保护分支
    ProtectedBranch protectBranch(ProjectProtectBranchRequest projectProtectBranchRequest);
    //保护标签
    ProtectedTag protectTag(ProjectProtectTagRequest projectProtectTagRequest);
    //获得保护标签
    List<ProtectedTag> getProtectTags(String projectId);
    //获得保护分支
    List<ProtectedBranch> getProtectBranchs(String projectId);
    //取消保护分支
    boolean removeProtectBranch (String projectId,String branchName);
    //取消保护标签
    boolean removeProtectTag (String projectId,String tagName);
    //获得审计日志
    PaginatedResponse<AuditLog> getAuditLogs(ProjectAuditLogsRequest projectAuditLogsRequest);
    //合并方式设置
    Boolean mergeMethodUpdate(ProjectMergeMethodRequest projectMergeMethodRequest)throws GitLabApiException;
    //合并准则
    Boolean mergeChecksUpdate(ProjectMergeChecksRequest projectMergeChecksRequest)throws GitLabApiException;
    //获得合并请求设置信息
    Map<String, Object> getPullRequestSet(String projectId) throws GitLabApiException;
    // 合并请求设置
    Boolean setPullRequests(ProjectPullRequestsRequest projectPullRequestsRequest) throws GitLabApiException;
    // 代码仓库设置
    Boolean setCommits(ProjectCommitsRequest projectCommitsRequest) throws GitLabApiException;
    //lfs
    boolean updateLfs(ProjectLfsUpdateRequest projectLfsUpdateRequest)throws GitLabApiException;
    //日志类型
    List<String> getLogTypes();

    /**
     * The role is a boxed Integer; like removeProjectMember, the member is addressed by numeric
     * GitLab user id rather than the user name taken by addProjectMember.
     */
    Boolean updateProjectMember(String projectId, Long userId, Integer role);

    /**
     * Called by Scheduler.schedule daily at 02:00 with no arguments and no return value, so it has
     * to locate expired invitations across all projects on its own.
     */
    void cleanupExpiredInvitations();

    /**
     * shareProject and doShareProject take the same project id and share map, but only this one
     * declares GitLabApiException and returns nothing, while doShareProject returns a list of
     * strings.
     */
    void shareProject(String projectId, Map<String, Integer> shares) throws GitLabApiException;

    /**
     * shareType is a boxed Integer and may be null.
     */
    List<GitLibraryShareEntityVo> listProjectShare(String projectId, Integer shareType);

    List<String> doShareProject(String projectId, Map<String, Integer> shares);

}
