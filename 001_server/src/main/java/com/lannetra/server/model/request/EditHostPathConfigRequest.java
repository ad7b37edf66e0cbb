/*
 * Request body that maps a host directory to a mount path for a chosen set of organizations.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

@Data
public class EditHostPathConfigRequest {

    @ApiModelProperty("本地目录")
    private String hostPath;

    @ApiModelProperty("挂载目录")
    private String mountPath;

    /**
     * As documented, an id of 0 stands for all organizations; this class does not check it.
     */
    @ApiModelProperty("选中组织id,全部组织为0")
    private List<Long> selectOrgIds;
}
