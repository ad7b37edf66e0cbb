/*
 * Batch request that sets one status value on every organisation id in ids, within the domain
 * given by its id.
 */
package com.lannetra.server.model.request;

import java.util.List;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "EditDomainOrgStatusRequest", description = "批量修改区域组织状态")
@Data
public class EditDomainOrgStatusRequest {
    @ApiModelProperty(value = "区域编号", required = true)
    private Long domain;

    @ApiModelProperty(value = "组织编号列表", required = true)
    private List<Long> ids;

    @ApiModelProperty(value = "状态", required = true)
    private Integer status;
}
