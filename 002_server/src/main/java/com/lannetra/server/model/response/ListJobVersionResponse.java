/*
 * Returns a job's versions as a list of type T with the job name and the owner's username and full
 * name, but, unlike the sibling list responses, no paging totals.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@ApiModel(value = "任务详情")
@Getter
@Setter
public class ListJobVersionResponse<T> extends ResultResponse {
    @ApiModelProperty(value = "任务版本列表")
    private List<T> list;

    @ApiModelProperty(value = "任务名称")
    private String jobName;

    @ApiModelProperty(value = "用户名")
    private String username;

    @ApiModelProperty(value = "姓名")
    private String fullName;
}
