/*
 * Holds only the branch or tag for a project detail lookup; it has no validation.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel("获取项目详情请求参数")
@Data
public class GetProjectDetailRequest {
    @ApiModelProperty("分支或标签")
    private String ref;
}
