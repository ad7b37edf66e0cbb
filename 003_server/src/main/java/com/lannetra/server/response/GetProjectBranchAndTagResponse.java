/*
 * Holds a project's branches and tags using the gitlab4j client's own Branch and Tag models rather
 * than local types.
 */
package com.lannetra.server.response;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

import org.gitlab4j.api.models.Branch;
import org.gitlab4j.api.models.Tag;

/**
 * 项目分支和标签列表
 */
@Data
public class GetProjectBranchAndTagResponse {

    @ApiModelProperty("分支列表")
    private List<Branch> branches;

    @ApiModelProperty("标签列表")
    private List<Tag> tags;
}
