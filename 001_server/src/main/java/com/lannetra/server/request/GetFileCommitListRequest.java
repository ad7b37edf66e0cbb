/*
 * Parameters for paging through the commits of one file in a project at a branch or tag. projectId
 * must be non-blank; the other fields have no constraint and may be null.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import javax.validation.constraints.NotBlank;

import lombok.Data;

@ApiModel("获取文件提交记录请求参数")
@Data
public class GetFileCommitListRequest {
    @NotBlank(message = "项目ID不能为空")
    @ApiModelProperty("项目id")
    private String projectId;

    @ApiModelProperty("文件路径")
    private String filePath;

    @ApiModelProperty("分支或标签")
    private String ref;

    @ApiModelProperty("页码")
    private Integer pageNum;

    @ApiModelProperty("每页条数")
    private Integer pageSize;
}
