/*
 * Selects a project's file listing. projectId must be non-null, while filePath and ref, a branch
 * or tag name, are optional as far as validation goes.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
@ApiModel("获取项目文件列表请求参数")
public class GetProjectFileListRequest {

    @NotNull(message = "项目ID不能为空")
    @ApiModelProperty("项目id")
    private String projectId;

    @ApiModelProperty("文件路径")
    private String filePath;

    @ApiModelProperty("分支或标签")
    private String ref;
}
