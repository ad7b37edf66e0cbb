/*
 * Response body for a project's basic settings: the stored project entity, its description, its
 * gitlab4j branch list and three boxed flags for archiving, pull requests and discussions, with
 * accessors from Lombok @Data.
 */
package com.lannetra.server.response;

import com.lannetra.server.entity.GitlabProjectEntity;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.gitlab4j.api.models.Branch;

@Data
public class GetGitlabProjectBasicByIdResponse {
    @ApiModelProperty(value = "项目信息")
    private GitlabProjectEntity project;

    @NotNull(message = "项目描述")
    private String description;

    @NotNull(message = "项目分支")
    private List<Branch> branches;

    /**
     * Boxed Boolean, so the flag may also be null.
     */
    @ApiModelProperty(value = "true：归档，false：取消归档")
    private Boolean archive;

    @ApiModelProperty(value = "pullRequest开启")
    private Boolean pullRequestEnabled;

    @ApiModelProperty(value = "讨论开启")
    private Boolean discussEnabled;
}
