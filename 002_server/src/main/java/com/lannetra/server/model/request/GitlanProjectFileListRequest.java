/*
 * Request body selecting a GitLab project and a path inside it for a file listing.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("项目文件请求参数")
public class GitlanProjectFileListRequest {
    /**
     * Required and null-checked only where the request is validated.
     */
    @ApiModelProperty(value = "项目id", required = true)
    @NotNull
    private Long id;

    /**
     * Optional; null when omitted, with no normalisation of slashes here.
     */
    @ApiModelProperty("文件路径")
    private String filePath;

    public Long getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
