/*
 * Response for a list of mountable storage: the list result from ListResultResponse plus a
 * root-directory string, both documented for Swagger.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("可挂载存储列表")
public class StorageMountResponse<T> extends ListResultResponse<T> {
    @ApiModelProperty("根目录")
    private String baseDir;

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }
}
