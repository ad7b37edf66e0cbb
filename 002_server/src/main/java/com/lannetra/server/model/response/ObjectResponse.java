/*
 * Response that extends ResultResponse with one untyped result field, so any object can be
 * returned and documented as the result.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("结果")
public class ObjectResponse extends ResultResponse {
    @ApiModelProperty("结果")
    private Object result;

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
