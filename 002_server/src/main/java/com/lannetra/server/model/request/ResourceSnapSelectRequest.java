/*
 * Holds the snapshot id picked when an environment is restored or reset.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @Description 恢复/重置环境请求参数
*/
@ApiModel("恢复/重置环境请求参数")
public class ResourceSnapSelectRequest {

    /**
     * A Long rather than a long, because null and 0 mean different things for this field.
     */
    @ApiModelProperty("快照id(null:初始镜像，0：当前镜像)")
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
