/*
 * Wraps a single boolean check result on top of the ResultResponse fields.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;

@ApiModel("校验")
public class BooleanResponse extends ResultResponse {
    /**
     * The field is primitive, so it reads false until it is set.
     */
    private boolean aBoolean;
    public boolean isaBoolean() {
        return aBoolean;
    }
    public void setABoolean(boolean aBoolean) {
        this.aBoolean = aBoolean;
    }
}
