/*
 * Carries a change of one user's two scheduling priorities, one for development environments and
 * one for model training, keyed by the user id.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 描述 用户优先级修改对象
 */
@ApiModel(value = "UserPriorityRequest", description = "修改用户优先级")
public class UserPriorityRequest {
    @ApiModelProperty(value = "编号", required = true)
    private Long id;
    /**
     * Both priorities are documented as 0 to 5 with 5 highest, but this class does not check that,
     * so null or out-of-range values are stored as given.
     */
    @ApiModelProperty(value = "开发环境优先级,从0-5共6个优先级，5代表最高优先级;0表示最低优先级", required = true)
    private Integer resourcePriority;
    @ApiModelProperty(value = "模型训练优先级,从0-5共6个优先级，5代表最高优先级;0表示最低优先级", required = true)
    private Integer jobPriority;

    public Long getId() {
        return id;
    }

    public Integer getResourcePriority() {
        return resourcePriority;
    }

    public Integer getJobPriority() {
        return jobPriority;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setResourcePriority(Integer resourcePriority) {
        this.resourcePriority = resourcePriority;
    }

    public void setJobPriority(Integer jobPriority) {
        this.jobPriority = jobPriority;
    }
}
