/*
 * Sent back after a dataset is created, giving the storage directory that holds it, the dataset
 * identifier and the version string.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("数据集创建返回")
public class DataSetPathResponse extends ResultResponse {

    @ApiModelProperty("数据集所在minio目录")
    private String path;

    @ApiModelProperty("数据集标识")
    private String seq;

    /**
     * The version is kept as a String, the same as in DatasetModel and DatasetVersionModel.
     */
    @ApiModelProperty("版本")
    private String version;

    public String getPath() {
        return path;
    }

    public String getSeq() {
        return seq;
    }

    public String getVersion() {
        return version;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
