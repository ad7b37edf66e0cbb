/*
 * Reports the progress of an image build by pairing a status code with the produced image name on
 * top of ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("制作镜像状态返回")
public class ImageCommitResponse extends ResultResponse {
    /**
     * Boxed Integer, so it is null when unset; 1, 0 and -1 are the documented values.
     */
    @ApiModelProperty("1:成功; 0:制作中; -1:失败")
    private Integer status;

    @ApiModelProperty("镜像名称")
    private String repo;

    public Integer getStatus() {
        return status;
    }

    public String getRepo() {
        return repo;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setRepo(String repo) {
        this.repo = repo;
    }
}
