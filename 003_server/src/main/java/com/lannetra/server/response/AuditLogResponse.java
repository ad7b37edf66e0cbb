/*
 * One audit entry converted from a GitLab event. The event id and project id are numeric, while
 * the operator and target ids are strings; details, result and remark are free text. Lombok
 * supplies the accessors, so the class has no behaviour of its own.
 */
package com.lannetra.server.response;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * 项目审计日志(由GitLab事件转换)
 */
@Data
public class AuditLogResponse {

    @ApiModelProperty("事件ID")
    private Long id;

    @ApiModelProperty("gitlab项目ID")
    private Long projectId;

    @ApiModelProperty("操作类型")
    private String actionType;

    @ApiModelProperty("操作描述")
    private String actionDescription;

    @ApiModelProperty("操作时间")
    private Date createdAt;

    @ApiModelProperty("操作者ID")
    private String operatorId;

    @ApiModelProperty("操作者名称")
    private String operatorName;

    @ApiModelProperty("操作者邮箱")
    private String operatorEmail;

    @ApiModelProperty("目标类型")
    private String targetType;

    @ApiModelProperty("目标名称")
    private String targetName;

    @ApiModelProperty("目标ID")
    private String targetId;

    @ApiModelProperty("详情")
    private String details;

    @ApiModelProperty("结果")
    private String result;

    @ApiModelProperty("备注")
    private String remark;
}
