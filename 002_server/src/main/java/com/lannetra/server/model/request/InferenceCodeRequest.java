/*
 * Request body carrying inference code as one string.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("推理代码请求参数")
public class InferenceCodeRequest {
    /**
     * Held as received, with no size limit or constraint.
     */
    @ApiModelProperty("推理代码")
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
