/*
 * Adds remote mirror and member operations to gitlab4j's ProjectApi by issuing raw calls against
 * the projects endpoints with the inherited request helpers. Mirror methods address a mirror by
 * project and mirror id; each call declares the status it expects. removeMemberSmart tries the
 * project first and, for group-owned projects only, falls back to the owning group when GitLab
 * answers 404.
 */
package com.lannetra.server.service;

import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.GroupApi;
import org.gitlab4j.api.ProjectApi;
import org.gitlab4j.api.models.Project;
import org.gitlab4j.api.models.RemoteMirror;

/**
 * 扩展ProjectApi以添加远程镜像和成员管理功能
 */
public class ExtendedProjectApi extends ProjectApi {

    public ExtendedProjectApi(GitLabApi gitLabApi) {
        super(gitLabApi);
    }

    /**
     * 删除项目远程镜像配置
     */
    public void deleteRemoteMirror(Object projectIdOrPath, Long mirrorId) throws GitLabApiException {
        // Expects 204 No Content; the mirror is addressed by its numeric id within the project.
        delete(Response.Status.NO_CONTENT, null,
                "projects", getProjectIdOrPath(projectIdOrPath), "remote_mirrors", mirrorId);
    }

    /**
     * 手动触发远程镜像同步
     */
    public RemoteMirror triggerRemoteMirrorSync(Object projectIdOrPath, Long mirrorId)
            throws GitLabApiException {
        // Sync takes no parameters, so an empty Form is posted; the returned body is read as the
        // mirror's state.
        Response response = post(Response.Status.OK, new Form(),
                "projects", getProjectIdOrPath(projectIdOrPath), "remote_mirrors", mirrorId, "sync");
        return (response.readEntity(RemoteMirror.class));
    }

    /**
     * 获取远程镜像信息
     */
    public RemoteMirror getRemoteMirror(Object projectIdOrPath, Long mirrorId) throws GitLabApiException {
        Response response = get(Response.Status.OK, null,
                "projects", getProjectIdOrPath(projectIdOrPath), "remote_mirrors", mirrorId);
        return (response.readEntity(RemoteMirror.class));
    }

    public void deleteMember(Object projectIdOrPath, Long userId) throws GitLabApiException {
        // Expects 204 and prints the raw response to standard output.
        Response delete = delete(Response.Status.NO_CONTENT, null,
                "projects", getProjectIdOrPath(projectIdOrPath), "members", userId);
        System.out.println(delete);
    }

    /**
     * 智能删除成员方法
     * 会尝试直接删除，如果返回404则尝试通过Group删除
     * 
     * @param projectIdOrPath 项目ID或路径
     * @param userId          用户ID
     * @throws GitLabApiException GitLab API异常
     */
    public void removeMemberSmart(Object projectIdOrPath, Long userId) throws GitLabApiException {

        // 首先检查项目是否属于某个Group
        Project project = this.getProject(projectIdOrPath);
        // Projects in a user namespace, or with no namespace, go straight to the else branch with
        // no fallback.
        if (project.getNamespace() != null && "group".equals(project.getNamespace().getKind())) {
            System.out.println("项目属于Group: " + project.getNamespace().getName());

            try {
                // 尝试直接删除项目成员
                super.removeMember(projectIdOrPath, userId);
                System.out.println("直接从项目中删除成功");
            } catch (GitLabApiException e) {
                // Only a 404 leads to the group fallback; any other status is rethrown unchanged.
                if (e.getHttpStatus() == 404) {
                    // 如果直接删除返回404，尝试从Group中删除
                    Long groupId = project.getNamespace().getId().longValue();
                    System.out.println("尝试从Group ID " + groupId + " 删除成员");

                    // 创建GroupApi并删除成员
                    GroupApi groupApi = new GroupApi(gitLabApi);
                    groupApi.removeMember(groupId, userId);
                    System.out
                            .println("从Group中删除成功");
                } else {
                    // 其他错误直接抛出
                    throw e;
                }
            }
        } else {
            // 如果不是Group项目，直接删除
            super.removeMember(projectIdOrPath, userId);
            System.out.println("独立项目删除成员成功");
        }
    }
}
