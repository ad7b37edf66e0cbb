/*
 * Query for a project's GitLab-event audit log. No field is validated, even projectId. logType
 * matches either an action type or a target type, and page and perPage are primitive ints
 * defaulting to 1 and 10.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 项目审计日志(GitLab事件)查询请求
 */
@Data
public class ProjectLogsRequest {

    @ApiModelProperty("项目ID")
    private String projectId;

    @ApiModelProperty("搜索关键词")
    private String search;

    @ApiModelProperty("日志类型(操作类型或目标类型)")
    private String logType;

    @ApiModelProperty("操作者ID")
    private String operatorId;

    @ApiModelProperty("开始时间")
    private String startTime;

    @ApiModelProperty("结束时间")
    private String endTime;

    @ApiModelProperty("排序方式：asc-升序，desc-降序")
    private String sortDirection;

    @ApiModelProperty("页码")
    private int page = 1;

    @ApiModelProperty("每页条数")
    private int perPage = 10;
}
