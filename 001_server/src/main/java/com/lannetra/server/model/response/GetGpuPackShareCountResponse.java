/*
 * Reports, for one GPU type, how many shared environments and GPUs there are, and inherits the
 * rest of its fields from ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "GetGpuPackShareCountResponse", description = "gpu共享环境数返回信息")
public class GetGpuPackShareCountResponse extends ResultResponse {
    /**
     * Kept fixed so that serialized forms stay compatible across builds under Java serialization.
     */
    private static final long serialVersionUID = -7579013778699853275L;

    @ApiModelProperty(value = "gpu类型")
    private String gpuType;

    /**
     * Both counts are Strings, so numeric checks or sums need parsing first.
     */
    @ApiModelProperty(value = "环境个数")
    private String resourceCount;

    @ApiModelProperty(value = "gpu个数")
    private String gpuCount;

    public String getGpuType() {
        return gpuType;
    }

    public String getResourceCount() {
        return resourceCount;
    }

    public String getGpuCount() {
        return gpuCount;
    }

    public void setGpuType(String gpuType) {
        this.gpuType = gpuType;
    }

    public void setResourceCount(String resourceCount) {
        this.resourceCount = resourceCount;
    }

    public void setGpuCount(String gpuCount) {
        this.gpuCount = gpuCount;
    }
}
