/*
 * Response body for a file-diff request: it holds the gitlab4j Diff entries, the branch names and
 * the message and time of the commit, with Lombok @Data generating accessors, equals, hashCode and
 * toString.
 */
package com.lannetra.server.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.gitlab4j.api.models.Diff;

/**
 * @description : 获取文件差异信息响应参数
 */
@Data
@ApiModel(description = "获取文件差异信息响应参数")
public class GetFileDiffResponse {

    /**
     * Each Diff is the gitlab4j model, returned to the client as is.
     */
    @ApiModelProperty(value = "文件差异信息")
    private List<Diff> diffs;

    @ApiModelProperty(value = "分支列表")
    private List<String> branches;

    @ApiModelProperty(value = "提交信息")
    private String commitMessage;

    @ApiModelProperty(value = "提交时间")
    private Date commitTime;
}
