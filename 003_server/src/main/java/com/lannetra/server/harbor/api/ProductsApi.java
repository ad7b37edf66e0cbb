/*
 * Each public method builds an escaped path and its query pairs, then hands them to the shared
 * ApiClient, which sends the call and returns its answer. Reads go through get with a Gson type
 * that fixes the returned model. Writes go through send, which has no query parameters and
 * discards any successful answer. The result, or an ApiException carrying the HTTP code, comes
 * straight from ApiClient.invoke.
 */
package com.lannetra.server.harbor.api;

import com.google.gson.reflect.TypeToken;
import com.lannetra.server.harbor.ApiClient;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.Pair;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.harbor.model.Password;
import com.lannetra.server.harbor.model.Project;
import com.lannetra.server.harbor.model.ProjectMember;
import com.lannetra.server.harbor.model.ProjectMemberEntity;
import com.lannetra.server.harbor.model.ProjectReq;
import com.lannetra.server.harbor.model.ProjectSummary;
import com.lannetra.server.harbor.model.Quota;
import com.lannetra.server.harbor.model.QuotaUpdateReq;
import com.lannetra.server.harbor.model.Registry;
import com.lannetra.server.harbor.model.ReplicationExecution;
import com.lannetra.server.harbor.model.ReplicationPolicy;
import com.lannetra.server.harbor.model.ReplicationTask;
import com.lannetra.server.harbor.model.Repository;
import com.lannetra.server.harbor.model.RepositoryDescription;
import com.lannetra.server.harbor.model.RetagReq;
import com.lannetra.server.harbor.model.SystemInfo;
import com.lannetra.server.harbor.model.User;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The Harbor REST calls the platform makes, one method per operation. Paths are relative to the
 * client's base path; a repository name keeps its "/" (project/repository).
 */
public class ProductsApi {
    /**
     * One shared list type, used both for the label search and for the labels of a tag.
     */
    private static final Type LABELS = new TypeToken<List<Label>>() { }.getType();

    private final ApiClient apiClient;

    public ProductsApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Arguments alternate name and value, so an odd count fails on the missing value. A null value
     * is kept and later dropped by invoke: ("page", 1, "q", null) sends only page=1.
     */
    private static List<Pair> query(Object... nameValues) {
        List<Pair> pairs = new ArrayList<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            Object value = nameValues[i + 1];
            // Numbers and booleans become text through String.valueOf; Boolean.TRUE becomes
            // "true".
            pairs.add(new Pair((String) nameValues[i], value == null ? null : String.valueOf(value)));
        }
        return pairs;
    }

    private static String path(Object param) {
        try {
            // A space is first encoded as "+" and then turned into "%20", while a literal "+" is
            // already "%2B". "%2F" is turned back into "/". So "p1/my app" becomes "p1/my%20app",
            // and the repository path keeps its segments.
            return URLEncoder.encode(String.valueOf(param), "UTF-8").replace("+", "%20").replace("%2F", "/");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The varargs are passed through query(), so they must come in name-value pairs; a null type
     * discards the answer.
     */
    private <T> T get(String path, Type type, Object... query) throws ApiException {
        return apiClient.invoke("GET", path, query(query), null, type);
    }

    /**
     * Any body or header of a successful answer is dropped, so a create call gives no id back.
     */
    private void send(String method, String path, Object body) throws ApiException {
        apiClient.invoke(method, path, query(), body, null);
    }

    /**
     * The answer is discarded, so only success or an ApiException can be seen, for example to test
     * reachability and credentials.
     */
    public void systeminfoGet() throws ApiException {
        get("/systeminfo", null);
    }

    public SystemInfo systeminfoVolumesGet() throws ApiException {
        return get("/systeminfo/volumes", SystemInfo.class);
    }

    public User usersCurrentGet() throws ApiException {
        return get("/users/current", User.class);
    }

    /**
     * Null filters and null paging values are left out of the URL.
     */
    public List<User> usersGet(String username, String email, Integer page, Integer pageSize) throws ApiException {
        return get("/users", new TypeToken<List<User>>() { }.getType(),
                "username", username, "email", email, "page", page, "page_size", pageSize);
    }

    public void usersPost(User user) throws ApiException {
        send("POST", "/users", user);
    }

    /**
     * A numeric id passes through path() unchanged.
     */
    public void usersUserIdDelete(Integer userId) throws ApiException {
        send("DELETE", "/users/" + path(userId), null);
    }

    public void usersUserIdPasswordPut(Integer userId, Password password) throws ApiException {
        send("PUT", "/users/" + path(userId) + "/password", password);
    }

    /**
     * A null _public sends no "public" filter at all, not false.
     */
    public List<Project> projectsGet(String name, Boolean _public, String owner, Integer page, Integer pageSize) throws ApiException {
        return get("/projects", new TypeToken<List<Project>>() { }.getType(),
                "name", name, "public", _public, "owner", owner, "page", page, "page_size", pageSize);
    }

    public void projectsPost(ProjectReq project) throws ApiException {
        send("POST", "/projects", project);
    }

    public Project projectsProjectIdGet(Long projectId) throws ApiException {
        return get("/projects/" + path(projectId), Project.class);
    }

    public void projectsProjectIdDelete(Long projectId) throws ApiException {
        send("DELETE", "/projects/" + path(projectId), null);
    }

    public ProjectSummary projectsProjectIdSummaryGet(Long projectId) throws ApiException {
        return get("/projects/" + path(projectId) + "/summary", ProjectSummary.class);
    }

    /**
     * Only the entityname filter is sent; a null value lists every member.
     */
    public List<ProjectMemberEntity> projectsProjectIdMembersGet(Long projectId, String entityname) throws ApiException {
        return get("/projects/" + path(projectId) + "/members", new TypeToken<List<ProjectMemberEntity>>() { }.getType(),
                "entityname", entityname);
    }

    public void projectsProjectIdMembersPost(Long projectId, ProjectMember projectMember) throws ApiException {
        send("POST", "/projects/" + path(projectId) + "/members", projectMember);
    }

    /**
     * A null project_id is left out, so the scope and name filters alone decide the result.
     */
    public List<Label> labelsGet(String scope, String name, Long projectId, Integer page, Integer pageSize) throws ApiException {
        return get("/labels", LABELS, "scope", scope, "name", name, "project_id", projectId, "page", page, "page_size", pageSize);
    }

    public Label labelsIdGet(Long id) throws ApiException {
        return get("/labels/" + path(id), Label.class);
    }

    public void labelsPost(Label label) throws ApiException {
        send("POST", "/labels", label);
    }

    /**
     * The project id is an Integer here, while the project calls above take a Long.
     */
    public List<Repository> repositoriesGet(Integer projectId, String q, String sort, Integer labelId, Integer page, Integer pageSize) throws ApiException {
        return get("/repositories", new TypeToken<List<Repository>>() { }.getType(),
                "project_id", projectId, "q", q, "sort", sort, "label_id", labelId, "page", page, "page_size", pageSize);
    }

    /**
     * The repository name keeps its "/", so "p1/app" gives "/repositories/p1/app".
     */
    public void repositoriesRepoNamePut(String repoName, RepositoryDescription description) throws ApiException {
        send("PUT", "/repositories/" + path(repoName), description);
    }

    public void repositoriesRepoNameDelete(String repoName) throws ApiException {
        send("DELETE", "/repositories/" + path(repoName), null);
    }

    public void repositoriesRepoNameLabelsPost(String repoName, Label label) throws ApiException {
        send("POST", "/repositories/" + path(repoName) + "/labels", label);
    }

    /**
     * Both the repository name and the label id go through path().
     */
    public void repositoriesRepoNameLabelsLabelIdDelete(String repoName, Integer labelId) throws ApiException {
        send("DELETE", "/repositories/" + path(repoName) + "/labels/" + path(labelId), null);
    }

    /**
     * The label filter is a String here, while the label calls above take numeric ids.
     */
    public List<DetailedTag> repositoriesRepoNameTagsGet(String repoName, String labelId) throws ApiException {
        return get("/repositories/" + path(repoName) + "/tags", new TypeToken<List<DetailedTag>>() { }.getType(),
                "label_id", labelId);
    }

    public void repositoriesRepoNameTagsPost(String repoName, RetagReq request) throws ApiException {
        send("POST", "/repositories/" + path(repoName) + "/tags", request);
    }

    public DetailedTag repositoriesRepoNameTagsTagGet(String repoName, String tag) throws ApiException {
        // A tag such as "v1.0" passes path() unchanged, while "a b" becomes "a%20b".
        return get("/repositories/" + path(repoName) + "/tags/" + path(tag), DetailedTag.class);
    }

    public void repositoriesRepoNameTagsTagDelete(String repoName, String tag) throws ApiException {
        send("DELETE", "/repositories/" + path(repoName) + "/tags/" + path(tag), null);
    }

    public List<Label> repositoriesRepoNameTagsTagLabelsGet(String repoName, String tag) throws ApiException {
        return get("/repositories/" + path(repoName) + "/tags/" + path(tag) + "/labels", LABELS);
    }

    public void repositoriesRepoNameTagsTagLabelsPost(String repoName, String tag, Label label) throws ApiException {
        send("POST", "/repositories/" + path(repoName) + "/tags/" + path(tag) + "/labels", label);
    }

    public void repositoriesRepoNameTagsTagLabelsLabelIdDelete(String repoName, String tag, Integer labelId) throws ApiException {
        send("DELETE", "/repositories/" + path(repoName) + "/tags/" + path(tag) + "/labels/" + path(labelId), null);
    }

    /**
     * Any filter left null is omitted; all quotas are listed when every argument is null.
     */
    public List<Quota> quotasGet(String reference, String referenceId, String sort, Integer page, Integer pageSize) throws ApiException {
        return get("/quotas", new TypeToken<List<Quota>>() { }.getType(),
                "reference", reference, "reference_id", referenceId, "sort", sort, "page", page, "page_size", pageSize);
    }

    /**
     * The body is sent as JSON by ApiClient, and the answer is discarded.
     */
    public void quotasIdPut(Integer id, QuotaUpdateReq hard) throws ApiException {
        send("PUT", "/quotas/" + path(id), hard);
    }

    /**
     * A null name lists every registry.
     */
    public List<Registry> registriesGet(String name) throws ApiException {
        return get("/registries", new TypeToken<List<Registry>>() { }.getType(), "name", name);
    }

    public Registry registriesIdGet(Long id) throws ApiException {
        return get("/registries/" + path(id), Registry.class);
    }

    public void registriesPost(Registry registry) throws ApiException {
        send("POST", "/registries", registry);
    }

    /**
     * Paging values go out as given; null leaves them to the server.
     */
    public List<ReplicationPolicy> replicationPoliciesGet(String name, Integer page, Integer pageSize) throws ApiException {
        return get("/replication/policies", new TypeToken<List<ReplicationPolicy>>() { }.getType(),
                "name", name, "page", page, "page_size", pageSize);
    }

    public ReplicationPolicy replicationPoliciesIdGet(Long id) throws ApiException {
        return get("/replication/policies/" + path(id), ReplicationPolicy.class);
    }

    public void replicationPoliciesPost(ReplicationPolicy policy) throws ApiException {
        send("POST", "/replication/policies", policy);
    }

    public void replicationPoliciesIdDelete(Long id) throws ApiException {
        send("DELETE", "/replication/policies/" + path(id), null);
    }

    /**
     * The policy, status and trigger filters can be combined, and each null is omitted.
     */
    public List<ReplicationExecution> replicationExecutionsGet(Integer policyId, String status, String trigger, Integer page, Integer pageSize) throws ApiException {
        return get("/replication/executions", new TypeToken<List<ReplicationExecution>>() { }.getType(),
                "policy_id", policyId, "status", status, "trigger", trigger, "page", page, "page_size", pageSize);
    }

    public void replicationExecutionsPost(ReplicationExecution execution) throws ApiException {
        send("POST", "/replication/executions", execution);
    }

    public ReplicationExecution replicationExecutionsIdGet(Long id) throws ApiException {
        return get("/replication/executions/" + path(id), ReplicationExecution.class);
    }

    /**
     * Returns the tasks of one execution, with no paging parameters.
     */
    public List<ReplicationTask> replicationExecutionsIdTasksGet(Long id) throws ApiException {
        return get("/replication/executions/" + path(id) + "/tasks", new TypeToken<List<ReplicationTask>>() { }.getType());
    }

    public String replicationExecutionsIdTasksTaskIdLogGet(Long id, Long taskId) throws ApiException {
        // String.class makes invoke return the log as raw text instead of parsing it as JSON.
        return get("/replication/executions/" + path(id) + "/tasks/" + path(taskId) + "/log", String.class);
    }
}
