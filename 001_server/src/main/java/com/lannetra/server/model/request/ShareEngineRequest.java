/*
 * Asks for a node to be shared, naming the node by id and the sharing mode by an integer code.
 */
package com.lannetra.server.model.request;

import javax.validation.constraints.NotNull;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "ShareEngineRequest", description = "共享节点")
@Data
public class ShareEngineRequest {
    /**
     * A null id fails validation with message key msg.engine.id.error; share has no constraint.
     */
    @NotNull(message = "msg.engine.id.error")
    @ApiModelProperty(value = "节点编号", required = true)
    private Long id;

    @ApiModelProperty(value = "共享方式", required = true)
    private Integer share;
}
