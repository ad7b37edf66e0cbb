/*
 * Result response carrying the storage types as a free-form fastjson JSONObject, so its keys and
 * shape are whatever the code that fills it puts in.
 */
package com.lannetra.server.model.response;

import com.alibaba.fastjson.JSONObject;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("存储类型")
public class StorageTypeResponse extends ResultResponse {
    @ApiModelProperty("存储类型")
    private JSONObject storageType;

    public JSONObject getStorageType() {
        return storageType;
    }

    public void setStorageType(JSONObject storageType) {
        this.storageType = storageType;
    }
}
