/*
 * A request bean that names two portal configuration entries by id so their sort positions can be
 * swapped or reordered.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PortalConfigSortRequest",description = "排序请求对象")
public class PortalConfigSortRequest {

    @ApiModelProperty(value = "当前编号",required = true)
    private Long firstId;

    /**
     * The entry the current one is ordered against; both ids are required for the sort to have a
     * pair.
     */
    @ApiModelProperty(value = "被排序编号",required = true)
    private Long secondId;

    public Long getFirstId() {
        return firstId;
    }

    public Long getSecondId() {
        return secondId;
    }

    public void setFirstId(Long firstId) {
        this.firstId = firstId;
    }

    public void setSecondId(Long secondId) {
        this.secondId = secondId;
    }
}
