/*
 * Parameters for reading one file of a project at a branch or tag. Only projectId is checked, so
 * filePath and ref may be null.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import javax.validation.constraints.NotBlank;

import lombok.Data;

@ApiModel("获取文件内容请求参数")
@Data
public class GetFileContentRequest {
    @NotBlank(message = "项目ID不能为空")
    @ApiModelProperty("项目id")
    private String projectId;

    @ApiModelProperty("文件路径")
    private String filePath;

    @ApiModelProperty("分支或标签")
    private String ref;
}
