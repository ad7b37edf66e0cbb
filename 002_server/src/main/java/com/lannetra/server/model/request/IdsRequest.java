/*
 * Request body carrying a list of ids for a batch operation.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("批量操作请求参数")
public class IdsRequest {
    /**
     * May be null or empty; neither case is rejected here.
     */
    @ApiModelProperty("id列表")
    private List<Long> ids;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}
