/*
 * Describes one organization inside a region. It holds identifiers, name, an integer status with
 * its text form in statusZh_cn, and the organization administrator as a string.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "ListDomainOrgResponse", description = "区域组织列表")
@Data
public class ListDomainOrgResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("编号")
    private String guid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("状态")
    private String statusZh_cn;

    @ApiModelProperty("组织管理员")
    private String user;
}
