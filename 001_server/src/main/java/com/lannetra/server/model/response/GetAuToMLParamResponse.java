/*
 * Stored parameters of an AutoML tuning job, with the owning organisation, team and user attached.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "GetAuToMLParamResponse", description = "超参调优参数详情")
@Data
public class GetAuToMLParamResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("编号")
    private String guid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("备注")
    private String remark;

    /**
     * The three trial limits match ExperimentDetailResponse's parallelTrial, maxTrial and
     * maxFailedTrial, under longer names.
     */
    @ApiModelProperty("并行试验数")
    private Integer parallelTrialCount;

    @ApiModelProperty("最大试验数")
    private Integer maxTrialCount;

    @ApiModelProperty("最大失败次数")
    private Integer maxFailedTrialCount;

    @ApiModelProperty("算法")
    private String algorithm;

    @ApiModelProperty("早停")
    private String earlyStopping;

    /**
     * Unlike ExperimentDetailResponse, the spec parts here (early stopping, metrics collector,
     * objective, parameters, resume policy) are kept as strings, apparently serialised text, so
     * the caller must parse them itself.
     */
    @ApiModelProperty("指标收集")
    private String metricsCollectorSpec;

    @ApiModelProperty("目标")
    private String objective;

    @ApiModelProperty("参数")
    private String parameters;

    @ApiModelProperty("恢复策略")
    private String resumePolicy;

    /**
     * The complete YAML for the job, next to the separate spec strings above.
     */
    @ApiModelProperty("yaml")
    private String yaml;

    @ApiModelProperty("作业名称")
    private String jobName;

    @ApiModelProperty("版本")
    private String version;

    @ApiModelProperty("套餐名称")
    private String packageName;

    @ApiModelProperty("套餐配置")
    private String packageValue;

    @ApiModelProperty("切分数")
    private Integer packSlice;

    /**
     * The replica count and the package fields describe the resources each trial run asks for.
     */
    @ApiModelProperty("副本数")
    private Integer replicas;

    @ApiModelProperty("创建时间")
    private Date created;

    @ApiModelProperty("创建人")
    private String creator;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("用户id")
    private Long userId;

    @ApiModelProperty("组织id")
    private Long orgId;

    @ApiModelProperty("组织编号")
    private String orgGuid;

    @ApiModelProperty("组织名称")
    private String orgName;

    @ApiModelProperty("团队编号")
    private String depGuid;

    @ApiModelProperty("团队名称")
    private String depName;
}
