/*
 * Pairs the project to run with the package and the node count to run it with.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @Description 项目运行请求参数
*/
@ApiModel("项目运行请求参数")
public class RunProjectRequest {

    /**
     * None of the three fields declares a constraint, so each may be null, and any check falls to
     * the code that reads this request.
     */
    @ApiModelProperty("项目id")
    private Long id;

    @ApiModelProperty("套餐id")
    private Long packageId;

    /**
     * No lower bound here, so a count of 0 or a negative count is not rejected.
     */
    @ApiModelProperty("节点数")
    private Integer replicas;

    public Long getId() {
        return id;
    }

    public Long getPackageId() {
        return packageId;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPackageId(Long packageId) {
        this.packageId = packageId;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }
}
