/*
 * Request body carrying a single path string.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("路径请求参数")
public class PathRequest {
    /**
     * Unconstrained, with no normalisation; may be null.
     */
    @ApiModelProperty("路径")
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
