/*
 * Request body that archives or unarchives a project. Validation requires only the project ID.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class UpdateProjectArchiveRequest {

    @NotNull(message = "项目ID不能为空")
    private String projectId;

    /**
     * Nothing marks this as required, so null passes validation.
     */
    @ApiModelProperty("true：归档，false：取消归档")
    private Boolean archive;
}
