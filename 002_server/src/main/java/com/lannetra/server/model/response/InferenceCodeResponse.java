/*
 * Returns a block of inference code as a single string field added to ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModelProperty;

public class InferenceCodeResponse extends ResultResponse {

    @ApiModelProperty(value = "推理代码")
    private String inferCode;

    public String getInferCode() {
        return inferCode;
    }

    public void setInferCode(String inferCode) {
        this.inferCode = inferCode;
    }
}
