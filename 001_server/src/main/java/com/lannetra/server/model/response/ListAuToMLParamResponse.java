/*
 * Describes one hyperparameter-tuning parameter set. It holds the trial limits, the job and
 * version it targets, the resource package, the replica count, and the creator and organization.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "ListAuToMLParamResponse", description = "超参调优参数列表")
@Data
public class ListAuToMLParamResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("编号")
    private String guid;

    @ApiModelProperty("名称")
    private String name;

    /**
     * The failure, trial and parallel counts are boxed Integers, so an unset limit reads as null,
     * not zero. This class does not relate them to one another.
     */
    @ApiModelProperty("最大失败次数")
    private Integer maxFailedTrialCount;

    @ApiModelProperty("最大试验数")
    private Integer maxTrialCount;

    @ApiModelProperty("并行试验数")
    private Integer parallelTrialCount;

    @ApiModelProperty("作业名称")
    private String jobName;

    @ApiModelProperty("版本")
    private String version;

    /**
     * packageName, packageValue and packSlice describe the resource package in the same shape used
     * by the other list rows in this package.
     */
    @ApiModelProperty("套餐名称")
    private String packageName;

    @ApiModelProperty("套餐配置")
    private String packageValue;

    @ApiModelProperty("切分数")
    private Integer packSlice;

    @ApiModelProperty("副本数")
    private Integer replicas;

    @ApiModelProperty("创建时间")
    private Date created;

    @ApiModelProperty("创建人")
    private String creator;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("组织编号")
    private String orgGuid;

    @ApiModelProperty("组织名称")
    private String orgName;
}
