/*
 * Groups a development environment's storage into one response built on ResultResponse. It holds a
 * single block-storage entry and a list of file-storage entries.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("开发环境存储")
public class ResourceStorageResponse extends ResultResponse {
    @ApiModelProperty("块存储")
    private CephModel cephModel;

    /**
     * The list is held by reference, so later changes to the caller's list also show through
     * getStorages.
     */
    @ApiModelProperty("文件存储")
    private List<GfsModel> storages;

    public CephModel getCephModel() {
        return cephModel;
    }

    public List<GfsModel> getStorages() {
        return storages;
    }

    public void setCephModel(CephModel cephModel) {
        this.cephModel = cephModel;
    }

    public void setStorages(List<GfsModel> storages) {
        this.storages = storages;
    }
}
