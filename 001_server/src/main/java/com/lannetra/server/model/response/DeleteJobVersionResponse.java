/*
 * Result of deleting a job version, adding to ResultResponse the id of the version that is current
 * afterwards.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "DeleteJobVersionResponse", description = "删除作业版本结果")
@Getter
@Setter
public class DeleteJobVersionResponse extends ResultResponse {
    @ApiModelProperty("当前版本编号")
    private Long versionId;
}
