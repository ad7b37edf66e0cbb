/*
 * Returns a training job's version string and its scheduling priority, beside the inherited
 * ResultResponse fields.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "训练任务版本")
public class VersionResponse extends ResultResponse{

    @ApiModelProperty(value = "版本号")
    private String version;

    /**
     * Priority runs from 0, the lowest, to 5, the highest, six levels in all.
     */
    @ApiModelProperty(value = "模型训练优先级,从0-5共6个优先级，5代表最高优先级;0表示最低优先级")
    private Integer jobPriority;

    public String getVersion() {
        return version;
    }

    public Integer getJobPriority() {
        return jobPriority;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The setter does not check the 0–5 range, so any Integer or null is kept.
     */
    public void setJobPriority(Integer jobPriority) {
        this.jobPriority = jobPriority;
    }
}
