/*
 * Request body for editing a project's default branch and public or private flag. Only the project
 * ID is validated as required.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class UpdateProjectItemRequest {

    @NotNull(message = "项目ID不能为空")
    private String projectId;

    @ApiModelProperty("默认分支")
    private String branch;

    /**
     * Has no validation, so null and values other than 0 or 1 are accepted here.
     */
    @ApiModelProperty("是否公开(1公开 0私有)")
    private Integer publicFlag;
}
