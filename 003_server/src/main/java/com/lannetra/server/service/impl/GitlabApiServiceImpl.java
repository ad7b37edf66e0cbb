/*
 * Wraps gitlab4j calls for GitLab users, access tokens, projects, repository files, commits,
 * branches, tags and groups. Two kinds of client are used: an admin client that FactoryCollection
 * builds for the current ShiroUtils domain, and per-user clients cached by access token in two
 * shared concurrent maps. User, token and project-listing methods call the admin client
 * themselves, while most repository methods act through whatever GitLabApi the caller passes in. A
 * new model project is created with no README by createUserProject, and commitReadme can then add
 * README.md and .gitattributes as CREATE actions on the domain's default branch. LFS objects are
 * fetched over plain HTTP rather than through gitlab4j.
 */
package com.lannetra.server.service.impl;

import com.lannetra.server.common.SecurityUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.entity.GitlabUserEntity;
import com.lannetra.server.enums.ModelLibraryEnum;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.service.CustomGitLabApi;
import com.lannetra.server.service.GitlabApiService;
import com.lannetra.server.service.GitlabUserService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.gitlab4j.api.Constants;
import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.Branch;
import org.gitlab4j.api.models.Commit;
import org.gitlab4j.api.models.CommitAction;
import org.gitlab4j.api.models.CommitPayload;
import org.gitlab4j.api.models.CommitRef;
import org.gitlab4j.api.models.Diff;
import org.gitlab4j.api.models.Group;
import org.gitlab4j.api.models.GroupParams;
import org.gitlab4j.api.models.ImpersonationToken;
import org.gitlab4j.api.models.Member;
import org.gitlab4j.api.models.Project;
import org.gitlab4j.api.models.ProjectFetches;
import org.gitlab4j.api.models.ProjectFilter;
import org.gitlab4j.api.models.RepositoryFile;
import org.gitlab4j.api.models.Tag;
import org.gitlab4j.api.models.TreeItem;
import org.gitlab4j.api.models.User;
import org.gitlab4j.api.models.Visibility;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GitlabApiServiceImpl implements GitlabApiService {

    /**
     * Supplies the current user, whose GitLab token is the key for both client caches.
     */
    @Autowired
    private GitlabUserService gitlabUserService;

    /**
     * YAML front matter for a new README; commitReadme swaps the ##LICENSE## placeholder for the
     * chosen license.
     */
    final String defaultReadme = """
            ---
            license: ##LICENSE##
            ---
            """ ;

    /**
     * Routes each listed pattern through Git LFS: filter=lfs stores the content as an LFS object,
     * diff and merge use the LFS driver, and -text stops line-ending conversion.
     */
    final String defaultGitattributes = """
            *.7z filter=lfs diff=lfs merge=lfs -text
            *.arrow filter=lfs diff=lfs merge=lfs -text
            *.bin filter=lfs diff=lfs merge=lfs -text
            *.bz2 filter=lfs diff=lfs merge=lfs -text
            *.ckpt filter=lfs diff=lfs merge=lfs -text
            *.ftz filter=lfs diff=lfs merge=lfs -text
            *.gz filter=lfs diff=lfs merge=lfs -text
            *.h5 filter=lfs diff=lfs merge=lfs -text
            *.joblib filter=lfs diff=lfs merge=lfs -text
            *.lfs.* filter=lfs diff=lfs merge=lfs -text
            *.mlmodel filter=lfs diff=lfs merge=lfs -text
            *.model filter=lfs diff=lfs merge=lfs -text
            *.msgpack filter=lfs diff=lfs merge=lfs -text
            *.npy filter=lfs diff=lfs merge=lfs -text
            *.npz filter=lfs diff=lfs merge=lfs -text
            *.onnx filter=lfs diff=lfs merge=lfs -text
            *.ot filter=lfs diff=lfs merge=lfs -text
            *.parquet filter=lfs diff=lfs merge=lfs -text
            *.pb filter=lfs diff=lfs merge=lfs -text
            *.pickle filter=lfs diff=lfs merge=lfs -text
            *.pkl filter=lfs diff=lfs merge=lfs -text
            *.pt filter=lfs diff=lfs merge=lfs -text
            *.pth filter=lfs diff=lfs merge=lfs -text
            *.rar filter=lfs diff=lfs merge=lfs -text
            *.safetensors filter=lfs diff=lfs merge=lfs -text
            saved_model/**/* filter=lfs diff=lfs merge=lfs -text
            *.tar.* filter=lfs diff=lfs merge=lfs -text
            *.tar filter=lfs diff=lfs merge=lfs -text
            *.tflite filter=lfs diff=lfs merge=lfs -text
            *.tgz filter=lfs diff=lfs merge=lfs -text
            *.wasm filter=lfs diff=lfs merge=lfs -text
            *.xz filter=lfs diff=lfs merge=lfs -text
            *.zip filter=lfs diff=lfs merge=lfs -text
            *.zst filter=lfs diff=lfs merge=lfs -text
            *tfevents* filter=lfs diff=lfs merge=lfs -text
                """;


    // 缓存已创建的 GitLabApi 实例
    private final ConcurrentHashMap<String, GitLabApi> userGitLabApis = new ConcurrentHashMap<>();

    /**
     * Keyed by token like userGitLabApis, and each wrapper is built from getGitLabApi(token), so a
     * token's wrapper and its plain client share one GitLabApi instance.
     */
    private final ConcurrentHashMap<String, CustomGitLabApi> userCustomGitLabApis = new ConcurrentHashMap<>();
    /**
     * Returns the domain's admin client from FactoryCollection on each call; this class does not
     * cache it.
     */
    @Override
    public GitLabApi getGitLabApi() {

        return FactoryCollection.gitlabApi(ShiroUtils.getDomain());
    }

    @Override
    public GitLabApi getUserGitLabApi() {
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        // computeIfAbsent builds the client only on the first request for a token, using the
        // domain URL at that moment; later calls return the cached instance without reading the
        // domain again.
        return userGitLabApis.computeIfAbsent(gitlabUser.getGitlabToken(), token -> {
            return new GitLabApi(FactoryCollection.gitlabApiUrl(ShiroUtils.getDomain()),token);
        });

    }

    @Override
    public CustomGitLabApi getCustomUserGitLabApi() {
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        // Reuses or creates the token's plain client through getGitLabApi(token), so the first
        // call here can also fill userGitLabApis.
        return userCustomGitLabApis.computeIfAbsent(gitlabUser.getGitlabToken(), token -> {
            return new CustomGitLabApi(this.getGitLabApi(token));
        });
    }

    @Override
    public GitLabApi getGitLabApi(String gitlabUserToken) {
        // Shares its cache with getUserGitLabApi, so the current user's token gives the same
        // instance either way; a null token makes ConcurrentHashMap throw NullPointerException.
        return userGitLabApis.computeIfAbsent(gitlabUserToken, token -> {
            return new GitLabApi(FactoryCollection.gitlabApiUrl(ShiroUtils.getDomain()), token);
        });
    }


    @Override
    public List<Project> projects(ProjectFilter projectFilter) throws GitLabApiException {
        GitLabApi gitLabApi = this.getGitLabApi();
        // A null filter lists every project the admin client can see; otherwise the filter
        // decides.
        if(null == projectFilter){
            return gitLabApi.getProjectApi().getProjects();
        }
        return gitLabApi.getProjectApi().getProjects(projectFilter);
    }

    @Override
    public List<Project> projectsPublic() throws GitLabApiException {

        // Sets only the visibility criterion, so any public project the admin client can see is
        // returned.
        ProjectFilter projectFilter = new ProjectFilter()
                .withVisibility(Visibility.PUBLIC);
        return this.projects(projectFilter);
    }


    @Override
    public User getUser(Long gitlabId) throws GitLabApiException {

        // A null id returns null without any API call.
        if(null == gitlabId){
            return null;
        }

        GitLabApi gitLabApi = this.getGitLabApi();
        return gitLabApi.getUserApi().getUser(gitlabId);
    }


    @Override
    public void createUser(String userName, String password, String email, String realName) throws GitLabApiException {

        GitLabApi gitLabApi = this.getGitLabApi();

        // 创建用户参数
        User newUser = new User()
                .withEmail(email)
                .withName(realName)
                .withUsername(userName);

        // The password is given directly, with the library's flag set to false.
        gitLabApi.getUserApi().createUser(newUser, password, false);
    }

    @Override
    public User createUser(String userName, String email, String realName) throws GitLabApiException {

        GitLabApi gitLabApi = this.getGitLabApi();

        // 创建用户参数
        User newUser = new User()
                .withEmail(StringUtils.isBlank(email)?userName + "@email.com":email)
                .withName(realName)
                .withUsername(userName);

        // The password comes from the domain's configuration, so every user created through this
        // overload in one domain gets the same initial password.
        return gitLabApi.getUserApi().createUser(newUser, FactoryCollection.gitlabPassword(ShiroUtils.getDomain()), false);
    }

    @Override
    public String createUserToken(Object userId) throws GitLabApiException {

        // Lets the token call the API, read the user profile, and read and write repositories.
        ImpersonationToken.Scope[] scope = {
                ImpersonationToken.Scope.API,
                ImpersonationToken.Scope.READ_USER,
                ImpersonationToken.Scope.READ_REPOSITORY,
                ImpersonationToken.Scope.WRITE_REPOSITORY,
        };

        GitLabApi gitLabApi = this.getGitLabApi();
        // Issued through the admin client on the user's behalf; the token's name is the id's
        // string form (id 42 gives name "42"), and null is passed as the expiry. userId must not
        // be null because toString is called on it.
        ImpersonationToken imToken = gitLabApi.getUserApi().createPersonalAccessToken( userId, userId.toString(), null,scope);

        return imToken.getToken();
    }

    @Override
    public String getUserToken(Long userId) throws GitLabApiException {
        GitLabApi gitLabApi = this.getGitLabApi();
        // Only ACTIVE impersonation tokens are listed; the first one in the list is returned, and
        // an empty list gives null.
        List<ImpersonationToken> impersonationTokens = gitLabApi.getUserApi().getImpersonationTokens(userId, Constants.ImpersonationState.ACTIVE);

        if(impersonationTokens.isEmpty()){
            return null;
        }
        return impersonationTokens.get(0).getToken();
    }

    @Override
    public Project createProject(Project project) throws GitLabApiException {

        GitLabApi gitLabApi = this.getGitLabApi();
        Project project1 = gitLabApi.getProjectApi().createProject(project);

        return project1;
    }

    @Override
    public Project createUserProject(String projectName, Integer visibility, GitLabApi gitLabApi) throws GitLabApiException {

        // PUBLIC is chosen only when visibility equals the PUBLIC_FLAG_PUBLIC code and any other
        // value gives PRIVATE. LFS is enabled, the default branch comes from the domain, and no
        // README is created, which leaves README.md free for commitReadme's CREATE action.
        Project project = new Project()
                .withName(projectName)
                .withVisibility( visibility == ModelLibraryEnum.PUBLIC_FLAG_PUBLIC.getCode() ? Visibility.PUBLIC :  Visibility.PRIVATE)
                .withLfsEnabled(true)
                .withDefaultBranch(FactoryCollection.gitlabDefaultBranch(ShiroUtils.getDomain()))
                .withInitializeWithReadme(false);
        return gitLabApi.getProjectApi().createProject(project);
    }

    @Override
    public Project createUserProjectDataset(String projectName, Integer visibility, GitLabApi gitLabApi,Long groupId) throws GitLabApiException {

        // Same settings as createUserProject, but the path is set to the name and the project is
        // placed in the namespace groupId, such as a group returned by createGroup.
        Project project = new Project()
                .withName(projectName)
                .withVisibility( visibility == ModelLibraryEnum.PUBLIC_FLAG_PUBLIC.getCode() ? Visibility.PUBLIC :  Visibility.PRIVATE)
                .withLfsEnabled(true)
                .withDefaultBranch(FactoryCollection.gitlabDefaultBranch(ShiroUtils.getDomain()))
                .withInitializeWithReadme(false)
                .withPath(projectName)
                .withNamespaceId(groupId);
        return gitLabApi.getProjectApi().createProject(project);
    }

    @Override
    public RepositoryFile getProjectFile(Long gitlabId, String filePath, String branch,GitLabApi gitLabApi) throws GitLabApiException {
        return gitLabApi.getRepositoryFileApi().getFile(gitlabId, filePath, branch);
    }

    @Override
    public RepositoryFile getProjectFileInfo(Long gitlabId, String filePath, String branch,GitLabApi gitLabApi) throws GitLabApiException {
        return gitLabApi.getRepositoryFileApi().getFileInfo(gitlabId, filePath, branch);
    }

    @Override
    public String getProjectFileContent(Long gitlabId, String filePath,String branch,GitLabApi gitLabApi)  throws GitLabApiException {
        // Only a null branch falls back to the domain default; an empty string is passed on as it
        // is. The API returns the content Base64-encoded, and SecurityUtil decodes it to text.
        RepositoryFile file = this.getProjectFile(gitlabId, filePath,branch == null ? FactoryCollection.gitlabDefaultBranch(ShiroUtils.getDomain()) : branch, gitLabApi);
        String content = SecurityUtil.decodeBase64(file.getContent());
        return content;
    }

    @Override
    public String getProjectFileContentWithBase64(Long gitlabId, String filePath,String branch,GitLabApi gitLabApi)  throws GitLabApiException {
        // Resolves the branch the same way, but returns the content still Base64-encoded, which
        // suits binary files.
        RepositoryFile file = this.getProjectFile(gitlabId, filePath,branch == null ? FactoryCollection.gitlabDefaultBranch(ShiroUtils.getDomain()) : branch, gitLabApi);
        return file.getContent();
    }

    @Override
    public Commit getProjectFileCommit(Long gitlabId, RepositoryFile repositoryFile,String branch,GitLabApi gitLabApi)  throws GitLabApiException {
        // The commit is found through the file's last commit id, so repositoryFile must carry that
        // id, as a file from getProjectFile or getProjectFileInfo does.
        return gitLabApi.getCommitsApi().getCommit(gitlabId, repositoryFile.getLastCommitId());
    }

    @Override
    public List<TreeItem> getTree(Long gitlabId, String path, String branch,GitLabApi gitLabApi) throws GitLabApiException {
        return gitLabApi.getRepositoryApi().getTree(gitlabId, path, branch);
    }

    @Override
    public List<Branch> getBranches(Long projectId,GitLabApi gitLabApi) throws GitLabApiException {
        return gitLabApi.getRepositoryApi().getBranches(projectId);
    }

    @Override
    public List<Tag> getTags(Long projectId,GitLabApi gitLabApi) throws GitLabApiException {
        return gitLabApi.getTagsApi().getTags(projectId);
    }

    @Override
    public Branch createBranch(Long gitlabId, String branchName, String ref,GitLabApi gitLabApi) throws GitLabApiException {
        return gitLabApi.getRepositoryApi().createBranch(gitlabId, branchName, ref);
    }

    @Override
    public InputStream getRawFile(Long gitlabId, String filePath,String ref,GitLabApi gitLabApi) throws GitLabApiException {
        // Unlike getProjectFileContent, both null and empty refs fall back to the domain's default
        // branch; gitlab4j takes the ref before the file path.
        if(ref ==null || ref.isEmpty()){
            ref = FactoryCollection.gitlabDefaultBranch(ShiroUtils.getDomain());
        }
        return gitLabApi.getRepositoryFileApi().getRawFile(gitlabId, ref, filePath);
    }

    /**
     * 下载 LFS（Large File Storage）文件
     *
     * @param httpUrlToRepo httpUrlToRepo
     * @param oid LFS 对象的 OID
     * @param gitLabApi GitLabApi 实例
     * @return LFS 文件的输入流
     * @throws GitLabApiException 如果发生错误
     */
    @Override
    public InputStream getLfsFile(String httpUrlToRepo, String oid, GitLabApi gitLabApi) throws GitLabApiException {
        try {
            // 获取认证 Token
            String authToken = gitLabApi.getAuthToken();

            // 构造 LFS 文件的下载 URL
            String lfsFileUrl = httpUrlToRepo + "/gitlab-lfs/objects/" + oid;

            // 创建 HTTP 连接（HTTPS 使用默认的证书和主机名校验）
            URL url = new URL(lfsFileUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // 设置请求方法和 Authorization Header
            connection.setRequestMethod("GET");
            if (authToken != null && !authToken.isEmpty()) {
                // HTTP Basic auth uses the fixed username "oauth2" with the client's token as the
                // password; the request is sent without credentials when the token is null or
                // empty.
                String basicAuth = "Basic " + Base64.getEncoder().encodeToString(("oauth2:" + authToken).getBytes());
                connection.setRequestProperty("Authorization", basicAuth);
            }

            // 检查响应码
            int responseCode = connection.getResponseCode();
            // Any status other than 200, including redirects and 404, is treated as a failure.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("LFS文件下载失败，响应码: " + responseCode);
            }

            // 返回文件流
            return connection.getInputStream();
        } catch (Exception e) {
            // Every failure, whether a bad status, a malformed URL or an I/O error, reaches the
            // caller as a GitLabApiException that wraps the cause.
            throw new GitLabApiException(e);
        }
    }
    @Override
    public void deleteProject(Long gitlabId,GitLabApi gitLabApi) throws GitLabApiException {
        gitLabApi.getProjectApi().deleteProject(gitlabId);
    }


    @Override
    public Commit commit(Long gitlabId, String branch,String startBranch,String commitMsg,  String filePath,String authorEmail,String authorName,String content, CommitAction.Action action,GitLabApi gitLabApi) throws GitLabApiException {

        // Builds a one-file commit: the action, such as CREATE, UPDATE or DELETE, applies to
        // filePath with the given content.
        CommitAction commitAction = new CommitAction();
        commitAction.setAction(action);
        commitAction.setContent(content);
        commitAction.setFilePath(filePath);



        // startBranch is GitLab's start point, used when branch does not exist yet and has to be
        // created from it.
        return gitLabApi.getCommitsApi().createCommit(gitlabId, branch, commitMsg, startBranch, authorEmail, authorName, commitAction);
    }

    @Override
    public Commit commitReadme(Long gitlabId, String authorName,String authorEmail,String license, GitLabApi gitLabApi) throws GitLabApiException {
        // Both files go into a single commit named "init" on the domain's default branch; CREATE
        // actions fail if a file already exists, so this suits a project created without a README.
        List<CommitAction> actions = new ArrayList<CommitAction>();

        CommitAction readme = new CommitAction();
        readme.setAction(CommitAction.Action.CREATE);
        // E.g. license "mit" produces the front-matter line "license: mit".
        readme.setContent(defaultReadme.replaceAll("##LICENSE##",license));
        readme.setFilePath("README.md");
        actions.add(readme);

        CommitAction gitattributes = new CommitAction();
        gitattributes.setAction(CommitAction.Action.CREATE);
        gitattributes.setFilePath(".gitattributes");
        gitattributes.setContent(defaultGitattributes);
        actions.add(gitattributes);

        CommitPayload commitPayload = new CommitPayload();
        commitPayload.setBranch(FactoryCollection.gitlabDefaultBranch(ShiroUtils.getDomain()));
        commitPayload.setCommitMessage("init");
        commitPayload.setAuthorEmail(authorEmail);
        commitPayload.setAuthorName(authorName);
        commitPayload.setActions(actions);

        return gitLabApi.getCommitsApi().createCommit(gitlabId, commitPayload);
    }

    @Override
    public List<Commit> getFileCommits(Long gitlabId, String filePath, String branch,GitLabApi gitLabApi) throws GitLabApiException {
        // Lists the commits on the branch that touched filePath, giving the file's history.
        return gitLabApi.getCommitsApi().getCommits(gitlabId,branch,filePath);
    }

    @Override
    public Commit getCommit(Long gitlabId, String sha,GitLabApi gitLabApi) throws GitLabApiException {
        return gitLabApi.getCommitsApi().getCommit(gitlabId, sha);
    }

    @Override
    public List<CommitRef> getCommitRefs(Long gitlabId, String sha,GitLabApi gitLabApi) throws GitLabApiException {
        return gitLabApi.getCommitsApi().getCommitRefs(gitlabId, sha);
    }

    @Override
    public List<Diff> getDiff(Long gitlabId, String sha,GitLabApi gitLabApi) throws GitLabApiException {
        return gitLabApi.getCommitsApi().getDiff(gitlabId, sha);
    }

    @Override
    public ProjectFetches getStatistics(Long gitlabId,GitLabApi gitLabApi) throws GitLabApiException {

        // Returns fetch statistics for the project through the project statistics endpoint.
        return gitLabApi.getProjectApi().getProjectStatistics(gitlabId);
    }

    @Override
    public Project getProject(Long gitlabId,GitLabApi gitLabApi) throws GitLabApiException {
        return gitLabApi.getProjectApi().getProject(gitlabId);
    }

    @Override
    public Member getProjectMember(Long gitlabId,Long gitlabUserId,GitLabApi gitLabApi) throws GitLabApiException {
        // Looks up one member of the project by user id.
        return gitLabApi.getProjectApi().getMember(gitlabId,gitlabUserId);
    }

    @Override
    public List<Member> getProjectAllMembers(Long gitlabId,GitLabApi gitLabApi) throws GitLabApiException {
        return gitLabApi.getProjectApi().getAllMembers(gitlabId);
    }

    @Override
    public Group createGroup(String groupName,GitLabApi gitLabApi) throws GitLabApiException {
        // Name and path both get the "-dataset" suffix, e.g. "nlp" becomes "nlp-dataset"; the
        // group is always public with LFS enabled, and its id can serve as groupId in
        // createUserProjectDataset.
        GroupParams groupParams = new GroupParams()
                .withLfsEnabled(true)
                .withName(groupName+ "-dataset")
                .withVisibility(Visibility.PUBLIC.toValue())
                .withPath(groupName+ "-dataset")
                ;


        return gitLabApi.getGroupApi().createGroup(groupParams);
    }


}
