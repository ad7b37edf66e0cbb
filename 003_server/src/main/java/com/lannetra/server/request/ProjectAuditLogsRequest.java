/*
 * Query for a project's operation log. projectId must be non-null; page and perPage are primitive
 * ints, so they are never null and default to 1 and 10. The times are strings whose format is not
 * fixed here, and sortDirection takes asc or desc.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 * 项目操作日志查询请求
 */
@Data
public class ProjectAuditLogsRequest {

    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @ApiModelProperty("模块")
    private String module;

    @ApiModelProperty("操作者ID")
    private String operatorId;

    @ApiModelProperty("搜索关键词(操作者名称、描述)")
    private String search;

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
