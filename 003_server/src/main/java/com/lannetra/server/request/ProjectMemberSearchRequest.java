/*
 * Search for users to invite to a project. page and perPage are boxed and start at 1 and 10.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 项目成员-邀请用户搜索请求
 */
@Data
public class ProjectMemberSearchRequest {

    @ApiModelProperty("项目ID")
    private String projectId;

    @ApiModelProperty("搜索关键词")
    private String search;

    @ApiModelProperty("页码,为null默认1")
    private Integer page = 1;

    @ApiModelProperty("每页条数,为null默认10")
    private Integer perPage = 10;
}
