/*
 * Reports the outcome of a dataset file upload: the inherited ResultResponse fields plus the
 * stored file's path and the upload's sequence number.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "数据集文件上传")
public class UploadFileResponse extends ResultResponse{
    @ApiModelProperty(value = "文件路径")
    private String imgUrl;
    /**
     * The sequence number identifies which upload this response belongs to.
     */
    @ApiModelProperty(value = "上传序号")
    private Long sequence;

    public String getImgUrl() {
        return imgUrl;
    }

    public Long getSequence() {
        return sequence;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }
}
