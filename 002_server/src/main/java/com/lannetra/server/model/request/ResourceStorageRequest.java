/*
 * Carries an environment id and that environment's new storage mounts, as a map from storage id to
 * mount path.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * @Description 更换存储请求参数
*/
@ApiModel("更换存储请求参数")
public class ResourceStorageRequest {

    @NotNull
    @ApiModelProperty(value = "环境id", required = true)
    private Long id;

    /**
     * A Map holds at most one mount path per storage id. No constraint is declared, so both null
     * and an empty map pass.
     */
    @ApiModelProperty("挂载存储 key:存储id value:挂载路径;带baseDir挂载根目录")
    private Map<Long, String> storages;

    public Long getId() {
        return id;
    }

    /**
     * Returns the field itself, not a copy, so changes a caller makes to the map show up in this
     * request.
     */
    public Map<Long, String> getStorages() {
        return storages;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStorages(Map<Long, String> storages) {
        this.storages = storages;
    }
}
