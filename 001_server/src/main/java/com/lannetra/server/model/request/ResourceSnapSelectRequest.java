/*
 * A request bean that picks which image an environment is restored or reset to.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("恢复/重置环境请求参数")
public class ResourceSnapSelectRequest {

    /**
     * Boxed so null, meaning the initial image, differs from 0, the current image.
     */
    @ApiModelProperty("快照id(null:初始镜像)，0当前镜像")
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
