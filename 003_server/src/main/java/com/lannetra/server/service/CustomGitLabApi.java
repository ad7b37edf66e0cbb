/*
 * Subclass of gitlab4j's AbstractApi that exposes its protected upload helper and reads a merge
 * request's diffs from the projects/{id}/merge_requests/{iid}/diffs endpoint.
 */
package com.lannetra.server.service;

import java.io.InputStream;
import java.util.List;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.gitlab4j.api.AbstractApi;
import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.Diff;

/**
 * 自定义API类，提供文件上传和合并请求Diff获取
 */
public class CustomGitLabApi extends AbstractApi {

    public CustomGitLabApi(GitLabApi gitLabApi) {
        super(gitLabApi);
    }

    /**
     * 上传文件，期望状态码 200
     */
    public Response upload(String name, InputStream inputStream, String filename, String mediaType, Object... pathArgs)
            throws GitLabApiException {
        // A status other than 200 OK is raised as GitLabApiException by the inherited helper.
        return super.upload(Response.Status.OK, name, inputStream, filename, mediaType, pathArgs);
    }

    /**
     * 获取合并请求的 Diffs
     */
    public List<Diff> getDiffs(Object projectIdOrPath, Long mergeRequestIid) throws GitLabApiException {
        Response response = get(Response.Status.OK, null,
                "projects", getProjectIdOrPath(projectIdOrPath),
                "merge_requests", mergeRequestIid, "diffs");

        // The anonymous GenericType keeps the List<Diff> element type at runtime so the JSON array
        // is read as Diff objects.
        return (response.readEntity(new GenericType<List<Diff>>() {
        }));
    }
}
