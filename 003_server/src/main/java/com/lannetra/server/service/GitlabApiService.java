package com.lannetra.server.service;

import java.io.InputStream;
import java.util.List;

import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.Branch;
import org.gitlab4j.api.models.Commit;
import org.gitlab4j.api.models.CommitAction;
import org.gitlab4j.api.models.CommitRef;
import org.gitlab4j.api.models.Diff;
import org.gitlab4j.api.models.Group;
import org.gitlab4j.api.models.Member;
import org.gitlab4j.api.models.Project;
import org.gitlab4j.api.models.ProjectFetches;
import org.gitlab4j.api.models.ProjectFilter;
import org.gitlab4j.api.models.RepositoryFile;
import org.gitlab4j.api.models.Tag;
import org.gitlab4j.api.models.TreeItem;
import org.gitlab4j.api.models.User;

/**
 * Service contract over the GitLab REST API via gitlab4j. Most repository methods take the
 * GitLabApi client to call with, so each call runs with that client's token and permissions; the
 * caller picks the client, not this interface.
 */
public interface GitlabApiService {
    /**
     * Returns a client that takes no token argument, unlike getGitLabApi(String). Which
     * credentials it holds is set by the implementing class.
     */
    GitLabApi getGitLabApi();

    /**
     * 获取访问用户库的api对象
     *
     * @return
     */
    GitLabApi getUserGitLabApi();

    /**
     * 管理方便直接获取user token
     *
     * @return
     */
    CustomGitLabApi getCustomUserGitLabApi();


    /**
     * Builds a client that authenticates with the given token, so every call through it is limited
     * to what that token's owner may see and do.
     */
    GitLabApi getGitLabApi(String token);


    /**
     * 获取多个用户有权限的仓库
     *
     * @param projectFilter
     * @return
     * @throws GitLabApiException
     */
    List<Project> projects(ProjectFilter projectFilter) throws GitLabApiException;

    /**
     * Takes no filter, unlike projects(ProjectFilter), so any narrowing of the result happens
     * inside the implementation.
     */
    List<Project> projectsPublic() throws GitLabApiException;

    /**
     * 获取用户
     *
     * @param userId
     * @return
     * @throws GitLabApiException
     */
    User getUser(Long userId) throws GitLabApiException;

    /**
     * 创建帐号
     *
     * @param username
     * @param password
     * @param email
     * @param name
     * @throws GitLabApiException
     */
    void createUser(String username, String password, String email, String name) throws GitLabApiException;

    /**
     * 创建帐号
     *
     * @param email 邮箱
     * @param name  登录名
     * @param id    id
     * @return
     * @throws GitLabApiException
     */
    User createUser(String name, String email, String id) throws GitLabApiException;

    /**
     * The user id is typed as Object, so callers may pass a numeric id or another form; what is
     * accepted depends on the implementation. The returned string is the token value.
     */
    String createUserToken(Object userId) throws GitLabApiException;

    /**
     * Takes a Long id, unlike createUserToken, which accepts Object; callers converting between
     * the two must keep the id types in step.
     */
    String getUserToken(Long userId) throws GitLabApiException;

    /**
     * 创建仓库
     *
     * @param project
     * @return
     * @throws GitLabApiException
     */
    Project createProject(Project project) throws GitLabApiException;

    /**
     * 创建仓库，需要用户权限(私有)
     *
     * @param projectName
     * @param namespaceId
     * @param userId
     * @return
     * @throws GitLabApiException
     */
    Project createUserProject(String projectName, Integer namespaceId, GitLabApi userId) throws GitLabApiException;

    /**
     * 创建数据集仓库，需要用户权限(私有)
     *
     * @param projectName
     * @param namespaceId
     * @param userId
     * @param datasetId
     * @return
     * @throws GitLabApiException
     */
    Project createUserProjectDataset(String projectName, Integer namespaceId, GitLabApi userId, Long datasetId)
            throws GitLabApiException;

    /**
     * 获取库中的单个文件 根据ref参数进行分支或标签筛选
     *
     * @return
     */
    RepositoryFile getProjectFile(Long id, String filePath, String ref, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * 获取库中的单个文件 根据ref参数进行分支或标签筛选
     *
     * @return 文件 base64, script, script256, contentStr
     */
    RepositoryFile getProjectFileInfo(Long id, String filePath, String ref, GitLabApi gitLabApi)
            throws GitLabApiException;

    /**
     * 获取库中的单个文件 根据ref参数进行分支或标签筛选
     *
     * @return 文件内容
     */
    String getProjectFileContent(Long id, String filePath, String ref, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * 获取库中的单个文件 根据ref参数进行分支或标签筛选
     *
     * @return base64 api 后端计算
     */
    String getProjectFileContentWithBase64(Long id, String filePath, String ref, GitLabApi gitLabApi)
            throws GitLabApiException;

    /**
     * 获取某个文件指定分支的最新commit
     *
     * @param repositoryFile
     * @return
     * @throws GitLabApiException
     */
    Commit getProjectFileCommit(Long id, RepositoryFile repositoryFile, String ref, GitLabApi gitLabApi)
            throws GitLabApiException;

    /**
     * 获取库中的文件树，仅返回顶层项目或项目中一个目录。列出给定目录中的项目层次结构，可使用 path 给定目录用户权限。
     * 如果仓库是空时，返回空列表
     *
     * @return
     */
    List<TreeItem> getTree(Long id, String directory, String ref, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * 获取所有分支
     *
     * @return
     */
    List<Branch> getBranches(Long classId, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * 获取所有标签
     *
     * @return
     */
    List<Tag> getTags(Long classId, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * 创建分支
     *
     * @param id
     * @param branchName
     * @param ref
     * @return
     * @throws GitLabApiException
     */
    Branch createBranch(Long id, String branchName, String ref, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * 下载文件
     *
     * @param id
     * @param filePath
     * @param ref
     * @return
     * @throws GitLabApiException
     */
    InputStream getRawFile(Long id, String filePath, String ref, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * 下载lfs文件
     *
     * @param projectPath
     * @param filePath
     * @param gitLabApi
     * @return
     * @throws GitLabApiException
     */
    InputStream getLfsFile(String projectPath, String filePath, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * 删除仓库
     *
     * @param id
     * @param gitLabApi
     * @throws GitLabApiException
     */
    void deleteProject(Long id, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * Commits one file change described by action. The branch to commit on and the branch to start
     * from are passed separately, and the author email and name are given by the caller.
     */
    Commit commit(Long projectId, String commitBranch, String startBranch, String commitMessage,
                  String authorEmail, String authorName, String filePath, String filecontent, CommitAction.Action action, GitLabApi gitLabApi)
            throws GitLabApiException;

    /**
     * Narrower commit entry point: takes no file path, author or action, so those come from the
     * implementation.
     */
    Commit commitReadme(Long id, String commitBranch, String commitMessage, String fileContent, GitLabApi gitLabApi)
            throws GitLabApiException;

    /**
     * 获取文件在某个分支上的commit历史列表
     *
     * @param id
     * @param filePath
     * @param ref
     * @return
     * @throws GitLabApiException
     */
    List<Commit> getFileCommits(Long id, String filePath, String ref, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * 查看 commit 详情
     *
     * @param id
     * @param sha
     * @return
     * @throws GitLabApiException
     */
    Commit getCommit(Long id, String sha, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * 获取commit关联的分支或标签
     *
     * @param id
     * @param sha
     * @return
     * @throws GitLabApiException
     */
    List<CommitRef> getCommitRefs(Long id, String sha, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * 获取文件的diff
     *
     * @param id
     * @param sha
     * @param gitLabApi
     * @return
     * @throws GitLabApiException
     */
    List<Diff> getDiff(Long id, String sha, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * 获取仓库的统计数据
     *
     * @param id
     * @param gitLabApi
     * @return
     * @throws GitLabApiException
     */
    ProjectFetches getStatistics(Long id, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * 获取库的信息
     *
     * @param id
     * @return
     * @throws GitLabApiException
     */
    Project getProject(Long id, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * 返回仓库的指定成员
     *
     * @param id project id
     * @return 组员
     * @throws GitLabApiException
     */
    Member getProjectMember(Long id, Long userId, GitLabApi gitLabApi) throws GitLabApiException;

    /**
     * 返回仓库有权限成员列表
     *
     * @param id project id
     * @return 组员列表
     * @throws GitLabApiException
     */
    List<Member> getProjectAllMembers(Long id, GitLabApi gitLabApi) throws GitLabApiException;


    /**
     * Creates a group from the given name, using the permissions of the client passed in.
     */
    Group createGroup(String moudle, GitLabApi gitLabApi) throws GitLabApiException;

}
