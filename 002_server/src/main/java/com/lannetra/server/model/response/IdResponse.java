/*
 * Wraps a single Long id in a ResultResponse, inheriting the base type's members; id is null until
 * set.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("id")
public class IdResponse extends ResultResponse {
    @ApiModelProperty("id")
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
