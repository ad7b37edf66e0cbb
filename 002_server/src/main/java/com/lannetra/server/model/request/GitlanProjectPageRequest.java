/*
 * Paged project list request adding a type filter to PageRequest.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("项目列表请求参数")
public class GitlanProjectPageRequest extends PageRequest {
    /**
     * Boxed, so an omitted type stays null rather than becoming 0.
     */
    @ApiModelProperty("0模型;1数据集")
    private Integer type;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
