/*
 * Request body that sets a project's LFS mode, a single integer code.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class ProjectLfsUpdateRequest {

    @NotNull(message = "项目ID不能为空")
    private String projectId;

    /**
     * A request that omits this field keeps 1, but an explicit null overwrites it.
     */
    @ApiModelProperty("1启用自定义 LFS 存储源,2启用下载 LFS 文件")
    private Integer lfsEnabled=1;

}
