/*
 * A request bean that names one organisation by id and the status to give it.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "OrgStatusRequest",description = "修改组织状态")
public class OrgStatusRequest {
    @ApiModelProperty(value = "编号",required = true)
    private Long id;

    /**
     * Boxed, so an omitted state is null; 0 disables and 1 enables.
     */
    @ApiModelProperty(value = "0禁用，１启用",required = true)
    private Integer state;

    public Long getId() {
        return id;
    }

    public Integer getState() {
        return state;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
