/*
 * Request body that reviews share requests for a project in bulk. It has only getters and setters,
 * no equals or toString.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.Map;

@Getter
@Setter
public class ProjectMemberShareRequest {

    @ApiModelProperty("项目ID")
    private String projectId;

    /**
     * There are no constraints, so projectId or the map may be null.
     */
    @ApiModelProperty("分享审核, key为identifier, value为审核状态(1:同意, -1:拒绝)")
    private Map<String, Integer> shares;

}
