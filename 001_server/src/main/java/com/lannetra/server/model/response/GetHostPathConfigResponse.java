/*
 * Returns a host directory, its mount path and the organizations; Lombok @Data generates the
 * accessors, equals, hashCode and toString.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;
import java.util.Map;

@ApiModel(value = "GetHostPathConfigResponse", description = "获取本地目录配置返回对象")
@Data
public class GetHostPathConfigResponse extends ResultResponse {

    @ApiModelProperty(value = "本地目录")
    private String hostPath;

    @ApiModelProperty(value = "挂载目录")
    private String mountPath;

    @ApiModelProperty(value = "所有组织信息")
    private Map<Long, String> orgs;

    /**
     * Per its annotation, an id of 0 stands for all organizations rather than one real
     * organization.
     */
    @ApiModelProperty(value = "选中组织id,全部组织为0")
    private List<Long> selectOrgIds;

}
