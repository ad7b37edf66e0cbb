/*
 * Response body for a project's detail view, with accessors from Lombok @Data and fields
 * documented through OpenAPI v3 @Schema. It joins the stored project entity with README text, file
 * names, labels and gitlab4j fetch statistics. It also holds caller-specific data: user name,
 * token, project role and ownership, plus model context size and release time.
 */
package com.lannetra.server.response;

import com.lannetra.server.entity.GitlabProjectEntity;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.gitlab4j.api.models.ProjectFetches;

@Data
public class GetGitlabProjectByIdResponse {

    @Schema(description = "项目信息")
    private GitlabProjectEntity project;

    @Schema(description = "项目README文件内容")
    private String readmeContent;

    @Schema(description = "项目文件名列表")
    private List<String> fileNames;

    /**
     * Each label is a loosely typed map, so its keys and value types are not checked here.
     */
    @Schema(description = "项目标签列表")
    private List<Map<String, Object>> labels;

    /**
     * Nested Fetches type from gitlab4j's ProjectFetches model.
     */
    @Schema(description = "项目下载次数详情")
    private ProjectFetches.Fetches downloadDetails;

    @Schema(description = "用户名")
    private String userName;

    @Schema(description = "GitlabToken")
    private String gitlabToken;

    /**
     * The context size is kept as a String rather than a number.
     */
    @Schema(description = "模型上下文大小")
    private String modelContext;

    @Schema(description = "模型发布时间")
    private Date releaseTime;

    /**
     * These boxed flags can be null as well as true or false.
     */
    @Schema(description = "是否是项目所有者")
    private Boolean ownerFlag;

    @Schema(description = "是否已归档")
    private Boolean archiveFlag;

    @Schema(description = "项目角色")
    private String projectRole;

    @Schema(description = "pullRequest开启")
    private Boolean pullRequestEnabled;

    @Schema(description = "讨论开启")
    private Boolean discussEnabled;

    @Schema(description = "项目path")
    private String projectPath;

}
