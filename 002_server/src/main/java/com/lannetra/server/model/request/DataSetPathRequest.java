/*
 * Request body naming a dataset for a path lookup.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("数据集路径请求参数")
public class DataSetPathRequest {
    /**
     * Held as a string even though it identifies a dataset, so no numeric parsing happens here.
     */
    @ApiModelProperty("数据集ID")
    private String seq;

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }
}
